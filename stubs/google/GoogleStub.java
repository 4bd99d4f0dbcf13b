/*
 * Stand-in for Google's OAuth and APIs, for tests on this machine: a small HTTP server on loopback
 * that answers the paths the app calls. It checks a service account's JWT (RS256) against the
 * public key the test gives, runs the consent page as a browser would see it (a redirect back with
 * a code), checks the code, client and PKCE verifier, issues and refreshes tokens, and answers the
 * calendars, Drive files, user info and revocations from the data the test gives it.
 * Point the app at it with the system property telvidex.google = url().
 */
package google;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class GoogleStub implements AutoCloseable {
  private static final String TOKEN_URI = "https://oauth2.googleapis.com/token";
  private final PublicKey serviceKey;
  private final String serviceEmail;
  private final HttpServer server;
  private final Map<String, String> calendars = new HashMap<>();
  private final Map<String, String> files = new HashMap<>();
  private final Map<String, String[]> clients = new HashMap<>();
  /** code → client id, redirect, PKCE challenge */
  private final Map<String, String[]> codes = new HashMap<>();
  /** refresh token → client id */
  private final Map<String, String> refreshTokens = new HashMap<>();
  /** access token → the account it speaks for */
  private final Map<String, String> accessTokens = new HashMap<>();
  private final List<String> revoked = new ArrayList<>();

  public GoogleStub(PublicKey serviceKey, String serviceEmail) throws IOException {
    this.serviceKey = serviceKey;
    this.serviceEmail = serviceEmail;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

  public synchronized void calendar(String id, String summary) { calendars.put(id, summary); }
  public synchronized void file(String id, String name) { files.put(id, name); }
  /** An OAuth client and the account that signs in through it. */
  public synchronized void client(String id, String secret, String account) {
    clients.put(id, new String[] {secret, account});
  }
  /** A refresh token issued earlier, e.g. on another device, for this client. */
  public synchronized void grant(String refreshToken, String clientId) { refreshTokens.put(refreshToken, clientId); }
  public synchronized List<String> revoked() { return new ArrayList<>(revoked); }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> in = form("POST".equals(exchange.getRequestMethod())
        ? new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)
        : exchange.getRequestURI().getRawQuery());
    String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
    String who = accessTokens.get(bearer);
    try {
      if (path.equals("/o/oauth2/v2/auth")) consent(exchange, in);
      else if (path.equals("/token")) token(exchange, in);
      else if (path.equals("/revoke")) {
        revoked.add(in.get("token"));
        refreshTokens.remove(in.get("token"));
        answer(exchange, 200, new JSONObject());
      } else if (who == null) {
        answer(exchange, 401, error("Invalid Credentials"));
      } else if (path.equals("/v1/userinfo")) {
        answer(exchange, 200, new JSONObject().put("email", who));
      } else if (path.startsWith("/calendar/v3/calendars/") && who.equals(serviceEmail)) {
        found(exchange, "summary", calendars.get(path.substring("/calendar/v3/calendars/".length())));
      } else if (path.startsWith("/drive/v3/files/") && !who.equals(serviceEmail)) {
        found(exchange, "name", files.get(path.substring("/drive/v3/files/".length())));
      } else {
        answer(exchange, 403, error("The caller does not have permission"));
      }
    } catch (Exception e) {
      exchange.sendResponseHeaders(400, -1);
      exchange.close();
    }
  }

  /** The consent page, already accepted: back to the app's redirect with a code and the state. */
  private void consent(HttpExchange exchange, Map<String, String> in) throws Exception {
    if (!clients.containsKey(in.get("client_id")) || !"S256".equals(in.get("code_challenge_method"))
        || !"offline".equals(in.get("access_type"))) {
      answer(exchange, 400, new JSONObject().put("error", "invalid_client"));
      return;
    }
    String code = UUID.randomUUID().toString();
    codes.put(code, new String[] {in.get("client_id"), in.get("redirect_uri"), in.get("code_challenge")});
    exchange.getResponseHeaders().set("Location", in.get("redirect_uri") + "/?code=" + code
        + "&state=" + URLEncoder.encode(in.get("state"), "UTF-8"));
    exchange.sendResponseHeaders(302, -1);
    exchange.close();
  }

  private void token(HttpExchange exchange, Map<String, String> in) throws Exception {
    String grant = String.valueOf(in.get("grant_type"));
    String account = null;
    JSONObject out = new JSONObject();
    if (grant.equals("urn:ietf:params:oauth:grant-type:jwt-bearer")) {
      if (validJwt(String.valueOf(in.get("assertion")))) account = serviceEmail;
    } else if (grant.equals("authorization_code")) {
      String[] code = codes.remove(in.get("code"));
      String[] client = clients.get(in.get("client_id"));
      if (code != null && client != null && code[0].equals(in.get("client_id"))
          && client[0].equals(in.get("client_secret")) && code[1].equals(in.get("redirect_uri"))
          && code[2].equals(challenge(String.valueOf(in.get("code_verifier"))))) {
        account = client[1];
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, code[0]);
        out.put("refresh_token", refresh);
      }
    } else if (grant.equals("refresh_token")) {
      String clientId = refreshTokens.get(in.get("refresh_token"));
      String[] client = clients.get(in.get("client_id"));
      if (clientId != null && clientId.equals(in.get("client_id")) && client != null
          && client[0].equals(in.get("client_secret"))) account = client[1];
    }
    if (account == null) {
      answer(exchange, 400, new JSONObject().put("error", "invalid_grant"));
      return;
    }
    String access = UUID.randomUUID().toString();
    accessTokens.put(access, account);
    answer(exchange, 200, out.put("access_token", access).put("expires_in", 3600).put("token_type", "Bearer"));
  }

  /** RS256 signature by the service key, issued by its account, for the token address, not expired. */
  private boolean validJwt(String jwt) throws Exception {
    String[] parts = jwt.split("\\.");
    if (parts.length != 3) return false;
    Signature rsa = Signature.getInstance("SHA256withRSA");
    rsa.initVerify(serviceKey);
    rsa.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
    if (!rsa.verify(Base64.getUrlDecoder().decode(parts[2]))) return false;
    JSONObject header = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
    JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
    return "RS256".equals(header.optString("alg")) && serviceEmail.equals(claims.optString("iss"))
        && TOKEN_URI.equals(claims.optString("aud")) && claims.optLong("exp") > System.currentTimeMillis() / 1000;
  }

  private static String challenge(String verifier) throws Exception {
    byte[] sha = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
    return Base64.getUrlEncoder().withoutPadding().encodeToString(sha);
  }

  private static void found(HttpExchange exchange, String field, String value) throws Exception {
    if (value == null) answer(exchange, 404, error("Not Found"));
    else answer(exchange, 200, new JSONObject().put(field, value));
  }

  private static JSONObject error(String message) throws Exception {
    return new JSONObject().put("error", new JSONObject().put("message", message));
  }

  private static Map<String, String> form(String text) throws IOException {
    Map<String, String> out = new HashMap<>();
    if (text == null) return out;
    for (String pair : text.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return out;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
    return out.toByteArray();
  }

  private static void answer(HttpExchange exchange, int code, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override public void close() { server.stop(0); }
}
