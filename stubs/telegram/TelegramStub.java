/*
 * Stand-in for Telegram's Bot API, for tests on this machine: a small HTTP server on loopback that
 * knows one bot (token and username) and answers getMe and getUpdates (with offset and long-poll
 * timeout) from the messages the test sends it. Any other token gets 401, as Telegram answers.
 * Point the app at it with the system property telvidex.telegram = url().
 */
package telegram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TelegramStub implements AutoCloseable {
  private final String token;
  private final String username;
  private final HttpServer server;
  private final List<JSONObject> updates = new ArrayList<>();
  private int waiting;

  public TelegramStub(String token, String username) throws IOException {
    this.token = token;
    this.username = username;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** A private message from a user to the bot, delivered by the next getUpdates. */
  public synchronized void message(long userId, String firstName, String text) throws JSONException {
    JSONObject from = new JSONObject().put("id", userId).put("first_name", firstName);
    JSONObject chat = new JSONObject().put("id", userId).put("type", "private");
    updates.add(new JSONObject().put("update_id", 100 + updates.size())
        .put("message", new JSONObject().put("from", from).put("chat", chat).put("text", text)));
    notifyAll();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getQuery();
    try {
      if (!path.startsWith("/bot" + token + "/")) {
        answer(exchange, 401, new JSONObject().put("ok", false).put("description", "Unauthorized"));
      } else if (path.endsWith("/getMe")) {
        answer(exchange, 200, new JSONObject().put("ok", true)
            .put("result", new JSONObject().put("is_bot", true).put("username", username)));
      } else if (path.endsWith("/getUpdates")) {
        answer(exchange, 200, new JSONObject().put("ok", true)
            .put("result", poll(number(query, "offset"), number(query, "timeout"))));
      } else {
        answer(exchange, 404, new JSONObject().put("ok", false).put("description", "Not Found"));
      }
    } catch (JSONException | InterruptedException e) {
      answer(exchange, 500, null);
    }
  }

  /** The updates from offset on, waiting up to timeout seconds for one to arrive. */
  private synchronized JSONArray poll(long offset, long timeout) throws InterruptedException {
    long until = System.currentTimeMillis() + timeout * 1000;
    JSONArray out = new JSONArray();
    while (true) {
      for (JSONObject update : updates) if (update.optLong("update_id") >= offset) out.put(update);
      long left = until - System.currentTimeMillis();
      if (out.length() > 0 || left <= 0) return out;
      waiting++;
      notifyAll();
      wait(left);
      waiting--;
    }
  }

  /** Returns once a getUpdates request is waiting for messages. */
  public synchronized void awaitPoll() throws InterruptedException {
    while (waiting == 0) wait();
  }

  private static long number(String query, String name) {
    if (query != null) {
      for (String pair : query.split("&")) {
        if (pair.startsWith(name + "=")) return Long.parseLong(pair.substring(name.length() + 1));
      }
    }
    return 0;
  }

  private static void answer(HttpExchange exchange, int code, JSONObject body) throws IOException {
    byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override public void close() {
    server.stop(0);
  }
}
