package com.telvidex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the service and the screen: the runtime, logs, memory and settings. */
@RunWith(RobolectricTestRunner.class)
public class UserlandTest {
  private static final String TOKEN = "123456789:AAHabcdefghijklmnopqrstuvwxyz012345";
  private Userland userland;

  @Before public void setUp() {
    userland = new Userland(Host.device());
  }

  @Test public void prepareRuntimeWritesScriptsAndKernelFormats() throws Exception {
    userland.prepareRuntime();
    File proc = new File(userland.files, "fake-proc");
    String stat = Userland.readSmall(new File(proc, "stat"));
    assertTrue(stat, stat.matches("(?s)cpu  \\d+ 0 \\d+ \\d+ 0 0 0 0 0 0\ncpu0 1957 0 2877 93280 0 0 0 0 0 0\n.*\n"));
    assertTrue(Userland.readSmall(new File(proc, "loadavg")).matches("\\d+\\.\\d\\d \\d+\\.\\d\\d \\d+\\.\\d\\d \\d+/\\d+ \\d+\n"));
    assertTrue(Userland.readSmall(new File(proc, "uptime")).matches("\\d+\\.\\d\\d \\d+\\.\\d\\d\n"));
    assertTrue(Userland.readSmall(new File(proc, "version")).matches("Linux version \\S+ \\(.+\\) #1 SMP PREEMPT\n"));
    assertTrue(new File(userland.files, "bin/phone").isFile() && new File(userland.files, "bin/enter.sh").isFile());
  }

  @Test public void logTailsHideTheTokenAndStartOnALine() throws Exception {
    Host.write(new File(userland.logs, "app.log"), "first line is long enough to be cut\nbot " + TOKEN + " set\n");
    Host.write(new File(userland.logs, "setup.log"), "token=" + TOKEN + "\n");
    assertEquals("bot *** set\n", userland.appLogTail(60));
    assertEquals("setup.log:\ntoken=***\n", userland.currentLogTail(2000));
  }

  @Test public void memoryNoteFollowsTheChoiceAndTheSwitch() throws Exception {
    File choice = new File(userland.home, ".local/share/telvidex-kit/memory.choice");
    Host.write(new File(userland.instance(), ".env"), "TELEGRAM_BOT_TOKEN=\"x\"\n");
    Host.write(choice, "local-e5 1234\n");
    userland.switchMemory(true);
    assertEquals("включена, поиск занимает до 1,2 с", userland.memoryNote());
    userland.switchMemory(false);
    assertEquals("выключена вами. Скуби ищет в памяти по словам", userland.memoryNote());
    Host.write(choice, "none memory\n");
    assertEquals("выключена, ей нужно 4 ГБ оперативной памяти. Скуби ищет в памяти по словам", userland.memoryNote());
    Host.write(choice, "none 9000\n");
    assertFalse(userland.memoryInstalled());
    assertEquals("выключена, это устройство ищет слишком медленно (9,0 с). Скуби ищет в памяти по словам",
        userland.memoryNote());
  }

  @Test public void settingsKeepTheEnvFileWhole() throws Exception {
    Map<String, String> values = new LinkedHashMap<>();
    values.put("NOTE", "say \"hi\"\nrm -rf \\");
    try {
      userland.saveSettings(values, Collections.<String>emptyList());
      fail("saved without .env");
    } catch (IOException e) {
      assertEquals("Скуби ещё не установлен", e.getMessage());
    }
    Host.write(new File(userland.instance(), ".env"), "KEEP=\"1\"\nOLD=\"2\"\nNOTE=\"a\"\nNOTE=\"b\"\n");
    values.put("LIST", "[\"a b\"]");
    userland.saveSettings(values, Collections.singletonList("OLD"));
    assertEquals("KEEP=\"1\"\nNOTE=\"say hirm -rf \"\nLIST='[\"a b\"]'\n", Userland.readSmall(new File(userland.instance(), ".env")));
    assertEquals("say hirm -rf", userland.setting("NOTE"));
    assertEquals("[\"a b\"]", userland.setting("LIST"));
  }
}
