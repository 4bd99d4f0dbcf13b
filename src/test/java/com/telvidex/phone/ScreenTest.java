package com.telvidex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import telegram.TelegramStub;

/** The screen's own cards: status buttons, the Telegram bot and pairing, memory. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
  private static final String TOKEN = "123456789:AAHabcdefghijklmnopqrstuvwxyz012345";
  private TelegramStub telegram;
  private MainActivity screen;
  private Userland userland;

  @Before public void setUp() throws Exception {
    telegram = new TelegramStub(TOKEN, "scooby_test_bot");
    System.setProperty("telvidex.telegram", telegram.url());
    userland = new Userland(Host.device());
    screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    Host.nextService(); // the CHECK of onStart
  }

  @After public void tearDown() {
    System.clearProperty("telvidex.telegram");
    telegram.close();
  }

  private void saveBot(String token) throws Exception {
    Host.<EditText>view(screen, "Токен бота").setText(token);
    Host.view(screen, "Сохранить бота").performClick();
  }

  @Test public void stopSendsTheServiceStop() {
    Host.view(screen, "Остановить").performClick();
    assertEquals(TelvidexService.STOP, Host.nextService());
  }

  @Test public void wrongTokensAreRefusedAndNothingStored() throws Exception {
    saveBot("");
    Host.await("refusal", () -> Host.shown(screen).contains("это не похоже на токен бота"));
    saveBot("123456789:AAHzyxwvutsrqponmlkjihgfedcba987654");
    Host.await("Telegram's refusal", () -> Host.shown(screen).contains("Telegram не принял токен"));
    assertEquals("", userland.token());
    assertEquals("", userland.readState("bot"));
  }

  @Test public void savedBotPairsItsOwner() throws Exception {
    Host.<EditText>view(screen, "Имя помощника (по желанию)").setText("Скуби");
    saveBot(" " + TOKEN + "\n");
    Host.await("bot saved", () -> Host.shown(screen).contains("@scooby_test_bot"));
    assertEquals(TOKEN, userland.token());

    Host.view(screen, "Привязать себя как владельца").performClick();
    Intent link = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, link.getAction());
    String url = link.getDataString();
    assertTrue(url, url.matches("https://t\\.me/scooby_test_bot\\?start=[a-z2-9]{12}"));
    telegram.message(7, "Ann", "/start wrongcode");
    telegram.message(7, "Ann", "/start " + url.substring(url.indexOf('=') + 1));
    Host.await("owner", () -> Host.shown(screen).contains("Владелец: Ann, Скуби его настраивает."));
    assertEquals("7", userland.pendingOwner());
    assertEquals(TelvidexService.CHECK, Host.nextService());
    assertFalse(Host.shown(screen).contains("Сохранить бота"));
  }

  @Test public void pairingEndsWhenTheConfirmingRequestFails() throws Exception {
    saveBot(TOKEN);
    Host.await("bot saved", () -> Host.shown(screen).contains("@scooby_test_bot"));
    Host.view(screen, "Привязать себя как владельца").performClick();
    String url = shadowOf(screen).getNextStartedActivity().getDataString();
    telegram.awaitPoll();
    try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
      System.setProperty("telvidex.telegram", "http://127.0.0.1:" + closed.getLocalPort());
    }
    telegram.message(7, "Ann", "/start " + url.substring(url.indexOf('=') + 1));
    Host.await("service check", () -> TelvidexService.CHECK.equals(Host.nextService()));
    assertFalse(Host.shown(screen).contains("Не получается связаться с ботом"));
  }

  @Test public void ownerUpdatesTheTokenOfTheSameBotOnly() throws Exception {
    Host.write(new File(userland.instance(), ".env"),
        "TELEGRAM_BOT_TOKEN=\"123456789:AAHrevokedrevokedrevokedrevoked0000\"\nOWNER_TELEGRAM_USER_IDS=\"7\"\n");
    Host.await("owner set", () -> Host.shown(screen).contains("Владелец привязан."));
    Host.<EditText>view(screen, "Новый токен того же бота").setText("987654321:AAHzyxwvutsrqponmlkjihgfedcba987654");
    Host.view(screen, "Обновить токен").performClick();
    Host.await("refusal", () -> Host.shown(screen).contains("вставьте новый токен того же бота из @BotFather"));
    Host.<EditText>view(screen, "Новый токен того же бота").setText(TOKEN);
    Host.view(screen, "Обновить токен").performClick();
    Host.await("update", () -> Host.shown(screen).contains("Токен обновлён"));
    assertEquals(TOKEN, userland.token());
  }

  /** Shown once Node.js 26 and codex are in the guest; the sign-in command itself needs the guest. */
  @Test public void chatGptSignInReportsAFailedStart() throws Exception {
    File node = new File(userland.rootfs, "opt/telvidex/node");
    for (File file : new File[] {new File(node, "bin/node"), new File(node, "bin/npm"),
        new File(userland.home, ".local/share/telvidex-kit/codex-ready"), new File(userland.home, ".local/bin/codex")}) {
      Host.write(file, "");
    }
    Host.write(new File(node, ".telvidex-version"), "v26.1.0\n");
    Host.await("ChatGPT card", () -> Host.shown(screen).contains("ChatGPT\nВойти через браузер"));
    Host.view(screen, "Войти по коду").performClick();
    Host.await("failure", () -> Host.shown(screen).contains("Не удалось запустить вход. Попробуйте ещё раз."));
  }

  @Test public void accessButtonsAskAndTheCardShowsTheGrant() {
    Host.view(screen, "Контакты").performClick();
    assertEquals(PhoneData.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(screen.getApplication()).grantPermissions(PhoneData.READ_CONTACTS);
    Host.view(screen, "Файлы и фото").performClick();
    assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
        shadowOf(screen).getNextStartedActivity().getAction());
    assertTrue(Host.shown(screen).contains("Контакты: разрешены"));
  }

  @Test public void memorySwitchRestartsTheAssistant() throws Exception {
    Host.write(new File(userland.instance(), ".env"), "TELVIDEX_MEMORY_SEMANTIC=\"off\"\n");
    Host.write(new File(userland.home, ".local/share/telvidex-kit/memory.choice"), "local-e5 800\n");
    Host.await("memory card", () -> Host.shown(screen).contains("Память по смыслу\nвыключена вами"));
    Host.<Button>view(screen, "Включить").performClick();
    Host.await("memory on", () -> Host.shown(screen).contains("включена, поиск занимает до 0,8 с"));
    assertEquals(TelvidexService.RESTART, Host.nextService());
  }
}
