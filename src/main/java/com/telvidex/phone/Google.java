/*
 * Google for the assistant: the calendar through a service-account key, Sheets, Docs and Drive
 * through the owner's OAuth sign-in, the strict or everything mode, and loading all of it from one
 * settings file. Values live in the assistant's .env, the key and the sign-in in private files of
 * the instance. Network work runs on worker threads and leaves its outcome in the notes that
 * GoogleCard shows. The system property telvidex.google (e.g. http://127.0.0.1:8080) points every
 * Google address at another server, for tests and runs on this machine.
 */
package com.telvidex.phone;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Google {
  static final String CALENDAR_ID = "GOOGLE_CALENDAR_ID";
  static final String CLIENT_ID = "GOOGLE_OAUTH_CLIENT_ID";
  static final String CLIENT_SECRET = "GOOGLE_OAUTH_CLIENT_SECRET";
  static final String RESOURCES = "GOOGLE_RESOURCES";
  static final String ACCESS = "GOOGLE_ACCESS";
  private static final String SCOPES = "openid email https://www.googleapis.com/auth/spreadsheets "
      + "https://www.googleapis.com/auth/documents https://www.googleapis.com/auth/drive";
  /** A Sheets, Docs or Drive link: the file or folder id follows /d/ or /folders/. */
  private static final Pattern FILE_ID = Pattern.compile("/(?:d|folders)/([A-Za-z0-9_-]{10,})");

  static volatile String calendarNote = "";
  static volatile String sheetsNote = "";
  static volatile String modeNote = "";
  /** The consent page to open in the browser; empty when no sign-in waits for it. */
  static volatile String signInUrl = "";
  static volatile boolean signInOpened;
  private static volatile boolean calendarWork, sheetsWork, modeWork;

  private Google() {}

  static final class State {
    boolean calendar, secretSaved, signedIn, stale, shared, everything;
    String calendarId = "", calendarAccount = "", clientId = "", account = "";
    int listed;
  }

  static State state(Userland userland) {
    State s = new State();
    s.calendarId = userland.setting(CALENDAR_ID);
    JSONObject key = readJson(keyFile(userland));
    s.calendarAccount = key == null ? "" : key.optString("client_email");
    s.calendar = !s.calendarId.isEmpty() && key != null;
    s.clientId = userland.setting(CLIENT_ID);
    s.secretSaved = !userland.setting(CLIENT_SECRET).isEmpty();
    JSONObject signIn = readJson(signInFile(userland));
    s.signedIn = signIn != null && !signIn.optString("refresh_token").isEmpty();
    if (s.signedIn) {
      s.account = signIn.optString("account");
      s.shared = signIn.optBoolean("shared");
      s.stale = signIn.optBoolean("stale");
    }
    s.everything = "everything".equals(userland.setting(ACCESS));
    s.listed = list(userland).length();
    return s;
  }

  static boolean calendarBusy() { return calendarWork; }
  static boolean sheetsBusy() { return sheetsWork; }
  static boolean modeBusy() { return modeWork; }

  // ---- the link list ----

  static String resources(Userland userland) {
    JSONArray list = list(userland);
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < list.length(); i++) out.append(i == 0 ? "" : "\n").append(list.optString(i));
    return out.toString();
  }

  /** Keeps the links one per line, blank lines dropped; returns how many were kept. */
  static int saveResources(Userland userland, String text) throws IOException {
    JSONArray list = new JSONArray();
    for (String line : text.split("\n")) if (!line.trim().isEmpty()) list.put(line.trim());
    userland.saveSettings(Collections.singletonMap(RESOURCES, list.toString()), Collections.<String>emptyList());
    return list.length();
  }

  private static JSONArray list(Userland userland) {
    try {
      return new JSONArray(userland.setting(RESOURCES));
    } catch (JSONException e) {
      return new JSONArray();
    }
  }

  // ---- the calendar ----

  /** The service account's address of a key; other JSON is refused with the reason. */
  static String keyAccount(byte[] key) throws IOException {
    try {
      JSONObject json = new JSONObject(new String(key, StandardCharsets.UTF_8));
      if (!"service_account".equals(json.optString("type"))) throw new IOException("это не ключ сервисного аккаунта");
      String account = json.optString("client_email");
      if (account.isEmpty() || json.optString("private_key").isEmpty()) throw new IOException("в ключе нет адреса или закрытого ключа");
      return account;
    } catch (JSONException e) {
      throw new IOException("это не файл JSON");
    }
  }

  static void saveCalendar(MainActivity screen, String calendarId, byte[] key) throws IOException {
    Userland userland = new Userland(screen);
    String id = calendarId.trim();
    if (id.isEmpty()) throw new IOException("впишите адрес календаря");
    if (key == null && readJson(keyFile(userland)) == null) throw new IOException("выберите файл ключа");
    if (key != null) {
      keyAccount(key);
      Userland.writePrivate(keyFile(userland), key);
    }
    userland.saveSettings(Collections.singletonMap(CALENDAR_ID, id), Collections.<String>emptyList());
    calendarNote = "Сохранено. Нажмите «Проверить».";
  }

  static void checkCalendar(final MainActivity screen) {
    final Userland userland = new Userland(screen);
    calendarWork = true;
    calendarNote = "Проверяю…";
    worker(new Runnable() { public void run() {
      try {
        JSONObject key = readJson(keyFile(userland));
        if (key == null) throw new IOException("нет ключа");
        String token = serviceToken(key);
        JSONObject calendar = call("GET", "https://www.googleapis.com/calendar/v3/calendars/"
            + encode(userland.setting(CALENDAR_ID)), token, null);
        calendarNote = "✓ Календарь доступен: " + calendar.optString("summary");
      } catch (IOException e) {
        calendarNote = "Не получилось: " + e.getMessage();
      } finally {
        calendarWork = false;
        refresh(screen);
      }
    } });
  }

  static void removeCalendar(MainActivity screen) {
    Userland userland = new Userland(screen);
    Userland.deleteTree(keyFile(userland));
    try {
      userland.saveSettings(Collections.<String, String>emptyMap(), Collections.singletonList(CALENDAR_ID));
      calendarNote = "Календарь отключён";
    } catch (IOException e) {
      calendarNote = "Не получилось: " + e.getMessage();
    }
  }

  /** A token for the service account: a JWT signed with its key (RS256), traded at token_uri. */
  private static String serviceToken(JSONObject key) throws IOException {
    try {
      long now = System.currentTimeMillis() / 1000;
      String tokenUri = key.optString("token_uri", "https://oauth2.googleapis.com/token");
      JSONObject claims = new JSONObject().put("iss", key.getString("client_email"))
          .put("scope", "https://www.googleapis.com/auth/calendar").put("aud", tokenUri)
          .put("iat", now).put("exp", now + 3600);
      String body = base64(new JSONObject().put("alg", "RS256").put("typ", "JWT").toString().getBytes(StandardCharsets.UTF_8))
          + "." + base64(claims.toString().getBytes(StandardCharsets.UTF_8));
      String pem = key.getString("private_key").replaceAll("-----[A-Z ]+-----|\\s", "");
      PrivateKey secret = KeyFactory.getInstance("RSA")
          .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT)));
      Signature rsa = Signature.getInstance("SHA256withRSA");
      rsa.initSign(secret);
      rsa.update(body.getBytes(StandardCharsets.UTF_8));
      String jwt = body + "." + base64(rsa.sign());
      return call("POST", tokenUri, null, form("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer",
          "assertion", jwt)).getString("access_token");
    } catch (JSONException | java.security.GeneralSecurityException | IllegalArgumentException e) {
      throw new IOException("ключ не подошёл: " + e.getMessage());
    }
  }

  // ---- Sheets, Docs and Drive ----

  /**
   * Stores the client, listens on a loopback port, publishes the consent page and, once the
   * browser comes back with the code, trades it for tokens and stores the sign-in.
   */
  static void startSignIn(final MainActivity screen, String clientId, String secret) {
    final Userland userland = new Userland(screen);
    final String id = clientId.trim().isEmpty() ? userland.setting(CLIENT_ID) : clientId.trim();
    final String key = secret.trim().isEmpty() ? userland.setting(CLIENT_SECRET) : secret.trim();
    if (id.isEmpty() || key.isEmpty()) {
      sheetsNote = "Вставьте ID и секрет клиента";
      return;
    }
    Map<String, String> client = new HashMap<>();
    client.put(CLIENT_ID, id);
    client.put(CLIENT_SECRET, key);
    try {
      userland.saveSettings(client, Collections.<String>emptyList());
    } catch (IOException e) {
      sheetsNote = "Не получилось: " + e.getMessage();
      return;
    }
    sheetsWork = true;
    sheetsNote = "Жду входа в браузере…";
    worker(new Runnable() { public void run() {
      try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
        server.setSoTimeout(10 * 60 * 1000);
        String redirect = "http://127.0.0.1:" + server.getLocalPort();
        String verifier = random();
        String state = random();
        signInOpened = false;
        signInUrl = url("https://accounts.google.com/o/oauth2/v2/auth") + "?" + form("client_id", id,
            "redirect_uri", redirect, "response_type", "code", "scope", SCOPES, "access_type", "offline",
            "prompt", "consent", "state", state, "code_challenge_method", "S256",
            "code_challenge", base64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))));
        refresh(screen);
        Map<String, String> answer;
        try (Socket browser = server.accept()) {
          answer = query(browser);
          OutputStream out = browser.getOutputStream();
          out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nConnection: close\r\n\r\n"
              + "Готово, вернитесь в Скуби.").getBytes(StandardCharsets.UTF_8));
        }
        signInUrl = "";
        if (!state.equals(answer.get("state")) || answer.get("code") == null) {
          throw new IOException("Google не дал доступ" + (answer.containsKey("error") ? ": " + answer.get("error") : ""));
        }
        JSONObject tokens = call("POST", "https://oauth2.googleapis.com/token", null, form("code", answer.get("code"),
            "client_id", id, "client_secret", key, "redirect_uri", redirect, "grant_type", "authorization_code",
            "code_verifier", verifier));
        String account = call("GET", "https://openidconnect.googleapis.com/v1/userinfo",
            tokens.getString("access_token"), null).optString("email");
        storeSignIn(userland, tokens.getString("refresh_token"), account, false);
        sheetsNote = "✓ Вход выполнен";
      } catch (IOException | JSONException | java.security.GeneralSecurityException e) {
        sheetsNote = "Вход не выполнен: " + e.getMessage();
      } finally {
        signInUrl = "";
        sheetsWork = false;
        refresh(screen);
      }
    } });
  }

  /** Refreshes the token and opens each listed link through Drive, naming what failed. */
  static void checkSheets(final MainActivity screen) {
    final Userland userland = new Userland(screen);
    sheetsWork = true;
    sheetsNote = "Проверяю…";
    worker(new Runnable() { public void run() {
      try {
        String token = accessToken(userland);
        JSONArray list = list(userland);
        StringBuilder failed = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
          String link = list.optString(i);
          Matcher id = FILE_ID.matcher(link);
          try {
            if (!id.find()) throw new IOException("не ссылка Google");
            call("GET", "https://www.googleapis.com/drive/v3/files/" + id.group(1) + "?fields=name", token, null);
          } catch (IOException e) {
            failed.append("\n").append(link).append(": ").append(e.getMessage());
          }
        }
        sheetsNote = failed.length() == 0 ? "✓ Открывается всё: " + list.length()
            : "Не открывается:" + failed;
      } catch (IOException e) {
        sheetsNote = "Не получилось: " + e.getMessage();
      } finally {
        sheetsWork = false;
        refresh(screen);
      }
    } });
  }

  /** Revokes the sign-in at Google unless it is shared with another assistant, then deletes it. */
  static void signOut(final MainActivity screen) {
    final Userland userland = new Userland(screen);
    final JSONObject signIn = readJson(signInFile(userland));
    Userland.deleteTree(signInFile(userland));
    sheetsNote = "Вы вышли из Google";
    if (signIn == null || signIn.optBoolean("shared")) return;
    worker(new Runnable() { public void run() {
      try {
        call("POST", "https://oauth2.googleapis.com/revoke", null, form("token", signIn.optString("refresh_token")));
      } catch (IOException e) {
        sheetsNote = "Вы вышли из Google; отозвать вход не удалось: " + e.getMessage();
        refresh(screen);
      }
    } });
  }

  private static String accessToken(Userland userland) throws IOException {
    JSONObject signIn = readJson(signInFile(userland));
    if (signIn == null) throw new IOException("вход не выполнен");
    try {
      return call("POST", "https://oauth2.googleapis.com/token", null, form("grant_type", "refresh_token",
          "refresh_token", signIn.optString("refresh_token"), "client_id", userland.setting(CLIENT_ID),
          "client_secret", userland.setting(CLIENT_SECRET))).getString("access_token");
    } catch (Refused e) {
      try {
        Userland.writePrivate(signInFile(userland), signIn.put("stale", true).toString().getBytes(StandardCharsets.UTF_8));
      } catch (JSONException ignored) {
      }
      throw e;
    } catch (JSONException e) {
      throw new IOException("Google ответил непонятно");
    }
  }

  private static void storeSignIn(Userland userland, String refreshToken, String account, boolean shared)
      throws IOException {
    try {
      Userland.writePrivate(signInFile(userland), new JSONObject().put("refresh_token", refreshToken)
          .put("account", account).put("shared", shared).put("stale", false).toString()
          .getBytes(StandardCharsets.UTF_8));
    } catch (JSONException e) {
      throw new IOException(e.getMessage());
    }
  }

  // ---- the mode ----

  static void switchEverything(final MainActivity screen, final boolean on) {
    final Userland userland = new Userland(screen);
    modeWork = true;
    modeNote = "Переключаю…";
    worker(new Runnable() { public void run() {
      try {
        int code = userland.googleAccess(on);
        modeNote = code == 0 ? "" : "Не переключилось (код " + code + "), подробности в logs/google.log";
      } catch (IOException e) {
        modeNote = "Не переключилось: " + e.getMessage();
      } catch (InterruptedException e) {
        modeNote = "Не переключилось";
      } finally {
        modeWork = false;
        refresh(screen);
      }
    } });
  }

  // ---- the settings file ----

  /** The file the desktop assistant exports: see README. */
  static boolean isSettings(JSONObject json) {
    return json.has("telvidex_google");
  }

  static void importSettings(final MainActivity screen, final JSONObject settings) {
    calendarWork = true;
    sheetsWork = true;
    worker(new Runnable() { public void run() {
      try {
        store(new Userland(screen), settings);
      } finally {
        calendarWork = false;
        sheetsWork = false;
        refresh(screen);
      }
    } });
  }

  /** Imports the named file from the app's external files folder, where adb can push it. */
  static void importFile(final Context context, final String name) {
    worker(new Runnable() { public void run() {
      File file = new File(context.getExternalFilesDir(null), new File(name).getName());
      try {
        store(new Userland(context), new JSONObject(Userland.readSmall(file)));
      } catch (JSONException e) {
        calendarNote = "Файл настроек не прочитан: " + file;
      }
    } });
  }

  /** Stores everything the settings file holds and marks its sign-in shared. */
  private static void store(Userland userland, JSONObject settings) {
    try {
      Map<String, String> values = new LinkedHashMap<>();
      for (String[] pair : new String[][] {{"calendar_id", CALENDAR_ID}, {"client_id", CLIENT_ID},
          {"client_secret", CLIENT_SECRET}, {"mode", ACCESS}}) {
        if (!settings.optString(pair[0]).isEmpty()) values.put(pair[1], settings.optString(pair[0]));
      }
      JSONArray resources = settings.optJSONArray("resources");
      if (resources != null) values.put(RESOURCES, resources.toString());
      JSONObject key = settings.optJSONObject("service_account");
      if (key != null) {
        byte[] bytes = key.toString().getBytes(StandardCharsets.UTF_8);
        keyAccount(bytes);
        Userland.writePrivate(keyFile(userland), bytes);
      }
      userland.saveSettings(values, Collections.<String>emptyList());
      if (!settings.optString("refresh_token").isEmpty()) {
        storeSignIn(userland, settings.optString("refresh_token"), settings.optString("account"), true);
      }
      calendarNote = "Настройки загружены";
      sheetsNote = "";
    } catch (IOException e) {
      calendarNote = "Настройки не загружены: " + e.getMessage();
    }
  }

  // ---- plumbing ----

  private static File keyFile(Userland userland) {
    return new File(userland.instance(), "google-service-account.json");
  }

  private static File signInFile(Userland userland) {
    return new File(userland.instance(), "google-oauth.json");
  }

  private static JSONObject readJson(File file) {
    try {
      return file.isFile() ? new JSONObject(Userland.readSmall(file)) : null;
    } catch (JSONException e) {
      return null;
    }
  }

  private static void worker(Runnable work) {
    new Thread(work, "google").start();
  }

  private static void refresh(final MainActivity screen) {
    if (screen != null) screen.runOnUiThread(new Runnable() { public void run() { /* the tick redraws */ } });
  }

  /** Google refused: the sign-in or key is no longer accepted. */
  private static final class Refused extends IOException {
    Refused(String message) { super(message); }
  }

  /** A Google address, or the same path on the server the telvidex.google setting names. */
  private static String url(String real) {
    String base = System.getProperty("telvidex.google", "");
    return base.isEmpty() ? real : real.replaceFirst("^https://[^/]+", base);
  }

  private static JSONObject call(String method, String address, String token, String form) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url(address)).openConnection();
    try {
      conn.setConnectTimeout(20_000);
      conn.setReadTimeout(30_000);
      conn.setRequestMethod(method);
      if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
      if (form != null) {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
          out.write(form.getBytes(StandardCharsets.UTF_8));
        }
      }
      int code = conn.getResponseCode();
      InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
      String body = stream == null ? "" : read(stream);
      JSONObject json;
      try {
        json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
      } catch (JSONException e) {
        throw new IOException("Google ответил непонятно (HTTP " + code + ")");
      }
      if (code >= 400) {
        Object error = json.opt("error");
        String why = error instanceof JSONObject ? ((JSONObject) error).optString("message") : String.valueOf(error);
        if (code == 400 && "invalid_grant".equals(why) || code == 401) throw new Refused("Google отказал: " + why);
        throw new IOException("Google отказал: " + why + " (HTTP " + code + ")");
      }
      return json;
    } catch (java.net.UnknownHostException | java.net.ConnectException e) {
      throw new IOException("нет связи с Google, проверьте интернет");
    } finally {
      conn.disconnect();
    }
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) > 0 && out.size() < 1024 * 1024) out.write(buffer, 0, n);
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  /** The query of the browser's redirect: GET /?code=…&state=… HTTP/1.1 */
  private static Map<String, String> query(Socket browser) throws IOException {
    browser.setSoTimeout(30_000);
    StringBuilder line = new StringBuilder();
    InputStream in = browser.getInputStream();
    int c;
    while ((c = in.read()) >= 0 && c != '\n' && line.length() < 8192) line.append((char) c);
    String[] parts = line.toString().split(" ");
    Map<String, String> values = new HashMap<>();
    int mark = parts.length > 1 ? parts[1].indexOf('?') : -1;
    if (mark < 0) return values;
    for (String pair : parts[1].substring(mark + 1).split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return values;
  }

  private static String form(String... pairs) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      out.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(encode(pairs[i + 1]));
    }
    return out.toString();
  }

  private static String encode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String base64(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  private static String random() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return base64(bytes);
  }
}
