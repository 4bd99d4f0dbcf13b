package com.telvidex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The service and what starts it: boot, the control broadcasts and the watchdog. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
  private Application app;
  private Userland userland;

  @Before public void setUp() {
    app = Host.device();
    userland = new Userland(app);
  }

  private void serve(String action) {
    Robolectric.buildService(TelvidexService.class, new Intent(app, TelvidexService.class).setAction(action))
        .create().startCommand(0, 1);
  }

  @Test public void bootChecksUnlessHeld() {
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals(TelvidexService.CHECK, Host.nextService());
    userland.setHold(true);
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
    assertNull(Host.nextService());
  }

  @Test public void stopHoldsAndStartReleases() throws Exception {
    new ControlReceiver().onReceive(app, new Intent("com.telvidex.phone.STOP"));
    String stop = Host.nextService();
    assertEquals(TelvidexService.STOP, stop);
    serve(stop);
    Host.await("stop", () -> userland.held() && userland.status().endsWith("остановлен"));

    new ControlReceiver().onReceive(app, new Intent("com.telvidex.phone.START"));
    String start = Host.nextService();
    assertEquals(TelvidexService.START, start);
    serve(start);
    Host.await("start", () -> !userland.held());
  }

  /** LAB runs a /tmp script in the guest, in debuggable builds only; its outcome goes to lab.log. */
  @Test public void labRunsOnlyTmpScriptsOfDebugBuilds() throws Exception {
    userland.prepareRuntime(); // as the service's CHECK has done
    File lab = new File(userland.logs, "lab.log");
    new ControlReceiver().onReceive(app, new Intent("com.telvidex.phone.LAB").putExtra("script", "/tmp/try.sh"));
    app.getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
    new ControlReceiver().onReceive(app, new Intent("com.telvidex.phone.LAB").putExtra("script", "/etc/passwd"));
    Thread.sleep(300);
    assertTrue(!lab.exists());
    new ControlReceiver().onReceive(app, new Intent("com.telvidex.phone.LAB").putExtra("script", "/tmp/try.sh"));
    Host.await("lab", () -> Userland.readSmall(lab).contains("\n[failed: Cannot run program \"/system/bin/sh\""));
  }

  @Test public void watchdogChecks() {
    Robolectric.buildService(WatchdogJob.class).create().get().onStartJob(null);
    assertEquals(TelvidexService.CHECK, Host.nextService());
  }

  /**
   * CHECK unpacks the Ubuntu archive (here a small one with GNU long names and links) and stops
   * where the guest's first command fails: there is no /system/bin/sh on this host.
   */
  @Test public void checkKeepsTheOwnerPendingWhenInstallFails() throws Exception {
    File tree = Files.createTempDirectory("rootfs").toFile();
    String deep = "usr/" + "share/".repeat(20) + "a-file-whose-name-is-long";
    Files.createDirectories(Paths.get(tree.getPath(), deep).getParent());
    Files.write(Paths.get(tree.getPath(), deep), "text".getBytes());
    Files.createSymbolicLink(Paths.get(tree.getPath(), "usr/link"), Paths.get("/" + deep));
    Files.createLink(Paths.get(tree.getPath(), "usr/hard"), Paths.get(tree.getPath(), deep));
    File archive = new File(userland.files, "tmp/ubuntu-base.tar.gz");
    archive.getParentFile().mkdirs();
    Files.copy(Host.tarGz(tree, "gnu", "usr").toPath(), archive.toPath());
    userland.setPendingOwner(42, "Ann");

    serve(TelvidexService.CHECK);
    Host.await("check", () -> userland.status().contains("Ошибка"));
    assertTrue(userland.status(), userland.status().contains("/system/bin/sh"));
    assertEquals("42", userland.pendingOwner());
    assertEquals("text", Userland.readSmall(new File(userland.rootfs, deep)));
    assertEquals("/" + deep, Files.readSymbolicLink(new File(userland.rootfs, "usr/link").toPath()).toString());
    assertEquals("text", Userland.readSmall(new File(userland.rootfs, "usr/hard")));
    assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1));
  }
}
