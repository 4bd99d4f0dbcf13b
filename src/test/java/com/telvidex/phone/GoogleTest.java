package com.telvidex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import google.GoogleStub;

/** GoogleCard as the screen shows it, with Google's stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class GoogleTest {
  private static final String ROBOT = "robot@project.iam.gserviceaccount.com";
  private static final String SHEET = "https://docs.google.com/spreadsheets/d/SHEET123456/edit";
  private GoogleStub google;
  private JSONObject key;
  private Application app;
  private MainActivity screen;

  @Before public void setUp() throws Exception {
    KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    key = new JSONObject().put("type", "service_account").put("client_email", ROBOT)
        .put("private_key", "-----BEGIN PRIVATE KEY-----\n"
            + Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n")
        .put("token_uri", "https://oauth2.googleapis.com/token");
    google = new GoogleStub(pair.getPublic(), ROBOT);
    google.calendar("owner@example.com", "Work");
    google.client("client-1", "secret-1", "ann@example.com");
    google.file("SHEET123456", "Budget");
    System.setProperty("telvidex.google", google.url());
    Google.calendarNote = Google.sheetsNote = Google.modeNote = "";
    app = Host.device();
    Userland userland = new Userland(app);
    userland.writeState("telvidex.done", ""); // the assistant is installed
    Host.write(new File(userland.instance(), ".env"), "ASSISTANT_NAME=\"Скуби\"\n");
    screen = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @After public void tearDown() {
    System.clearProperty("telvidex.google");
    google.close();
  }

  private void pick(String button, String content) throws Exception {
    File file = File.createTempFile("picked", ".json");
    Host.write(file, content);
    Host.view(screen, button).performClick();
    Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
  }

  private void await(String text) throws Exception {
    Host.await(text, () -> Host.shown(screen).contains(text));
  }

  private static void confirm() {
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  private JSONObject settings(String refreshToken) throws Exception {
    return new JSONObject().put("telvidex_google", 1).put("calendar_id", "owner@example.com")
        .put("client_id", "client-1").put("client_secret", "secret-1").put("service_account", key)
        .put("resources", new JSONArray(Collections.singletonList(SHEET)))
        .put("refresh_token", refreshToken).put("account", "ann@example.com");
  }

  @Test public void pickedKeyAndSavedCalendarAreChecked() throws Exception {
    pick("Выбрать файл ключа", key.toString());
    await("Выбран ключ " + ROBOT);
    Host.<EditText>view(screen, "Адрес календаря").setText("owner@example.com");
    Host.view(screen, "Сохранить").performClick();
    await("Настроен: календарь owner@example.com");
    Host.view(screen, "Проверить").performClick();
    await("✓ Календарь доступен: Work");
  }

  @Test public void wrongFilesAreRefused() throws Exception {
    pick("Выбрать файл ключа", "{\"type\":\"authorized_user\"}");
    await("Этот файл не подошёл: это не ключ сервисного аккаунта");
    pick("Выбрать файл ключа", "not json");
    await("Этот файл не подошёл: нужен ключ сервисного аккаунта");
    Host.<EditText>view(screen, "Адрес календаря").setText("owner@example.com");
    Host.view(screen, "Сохранить").performClick();
    await("Не получилось: выберите файл ключа");
  }

  @Test public void signInFromConsentToStoredAccountAndOut() throws Exception {
    Host.<EditText>view(screen, "ID клиента (Client ID)").setText("client-1");
    Host.<EditText>view(screen, "Секрет клиента (Client secret)").setText("secret-1");
    Host.view(screen, "Войти в Google").performClick();
    Intent[] consent = new Intent[1];
    Host.await("consent page", () -> (consent[0] = shadowOf(screen).getNextStartedActivity()) != null);
    HttpURLConnection browser = (HttpURLConnection) new URL(consent[0].getDataString()).openConnection();
    assertEquals(200, browser.getResponseCode());
    await("✓ Вход выполнен: ann@example.com.");

    Host.view(screen, "Выйти").performClick();
    confirm();
    Host.await("revoked", () -> google.revoked().size() == 1);
    await("Вход не выполнен.");
  }

  @Test public void importedSettingsAreSharedAndSignOutRevokesNothing() throws Exception {
    google.grant("shared-refresh", "client-1");
    pick("Загрузить настройки из файла", settings("shared-refresh").toString());
    await("✓ Вход выполнен: ann@example.com (перенесён с другого Скуби).");
    await("Настроен: календарь owner@example.com. Доступ к нему должен быть открыт адресу " + ROBOT);
    assertEquals(SHEET, Host.<EditText>view(screen, "Ссылки, по одной в строке").getText().toString());
    Host.view(screen, "Проверить", 1).performClick();
    await("✓ Открывается всё: 1");

    Host.view(screen, "Выйти").performClick();
    confirm();
    await("Вход не выполнен.");
    assertEquals(0, google.revoked().size());
  }

  @Test public void refusedRefreshMarksTheSignInStale() throws Exception {
    pick("Загрузить настройки из файла", settings("revoked-elsewhere").toString());
    await("(перенесён с другого Скуби).");
    Host.view(screen, "Проверить", 1).performClick();
    await("Вход устарел или отозван: ann@example.com. Войдите в Google заново.");
  }

  @Test public void everythingModeWaitsForTheGuest() throws Exception {
    pick("Загрузить настройки из файла", settings("shared-refresh").toString());
    await("Сейчас строгий режим: в списке 1.");
    Host.view(screen, "Разрешить всё").performClick();
    confirm();
    await("Не переключилось");
    assertTrue(Host.shown(screen).contains("Сейчас строгий режим"));
  }

  @Test public void debugBroadcastImportsTheSettingsFile() throws Exception {
    app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    Host.write(new File(app.getExternalFilesDir(null), "google.json"), settings("shared-refresh").toString());
    new ControlReceiver().onReceive(app, new Intent("com.telvidex.phone.GOOGLE_IMPORT").putExtra("name", "google.json"));
    await("(перенесён с другого Скуби).");
  }
}
