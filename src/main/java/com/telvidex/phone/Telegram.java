/*
 * Calls two Bot API methods over HTTPS, with the bot token embedded in the URL (the system property
 * telvidex.telegram, e.g. http://127.0.0.1:8081, points them at another server). call parses every
 * reply as JSON, requires its ok field to be true, and turns each failure into an IOException with
 * a user-facing message from which the token has been masked.
 */
package com.telvidex.phone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Два запроса к Bot API: getMe и getUpdates.
 */
final class Telegram {

    /** Формат токена бота. */
    static final Pattern TOKEN = Pattern.compile("[0-9]{5,12}:[A-Za-z0-9_-]{30,}");

    private Telegram() { }

    static String botUsername(String token) throws IOException {
        // A missing result object or an empty username is reported as an error.
        JSONObject reply = call(token, "getMe", "", 0);
        JSONObject result = reply.optJSONObject("result");
        String username = result == null ? "" : result.optString("username");
        if (username.isEmpty()) {
            throw new IOException("Telegram не назвал имя бота");
        }
        return username;
    }

    /** Одно опрошенье getUpdates. Offset — id первого ещё не виденного. */
    static JSONArray updates(String token, long offset, int timeout) throws IOException {
        // allowed_updates is a URL-encoded JSON array that limits updates to messages, and timeout
        // makes the server hold the request open as a long poll.
        String params = "offset=" + offset
                + "&timeout=" + timeout
                + "&allowed_updates=%5B%22message%22%5D";
        JSONObject reply = call(token, "getUpdates", params, timeout);
        JSONArray result = reply.optJSONArray("result");
        // A reply without a result array yields an empty array, so callers can iterate without
        // null checks.
        return result != null ? result : new JSONArray();
    }

    private static JSONObject call(String token, String method, String params, int timeout)
            throws IOException {
        String query = params.isEmpty() ? "" : "?" + params;

        HttpURLConnection conn = null;
        try {
            URL url = new URL(System.getProperty("telvidex.telegram", "https://api.telegram.org") + "/bot" + token + "/" + method + query);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(20_000);
            // Long-poll держит соединение открытым до появления сообщений.
            conn.setReadTimeout((timeout + 20) * 1000);

            int code = conn.getResponseCode();
            // Error bodies are parsed as well, because error replies also carry JSON with ok false
            // and a description.
            InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = stream != null ? read(stream) : "";

            JSONObject json;
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                throw new IOException("Telegram ответил непонятно (HTTP " + code + ")");
            }
            if (!json.optBoolean("ok")) {
                throw new IOException(explain(code, json.optString("description")));
            }
            return json;
        } catch (UnknownHostException | ConnectException | SocketTimeoutException e) {
            throw new IOException("нет связи с Telegram, проверьте интернет");
        } catch (IOException e) {
            // IOException может нести исходный URL, а в нём — токен.
            throw new IOException(String.valueOf(e.getMessage()).replace(token, "***"));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String explain(int code, String description) {
        // 401 and 404 mean the token was rejected. 409 means another client is already polling
        // getUpdates for the same bot.
        switch (code) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_NOT_FOUND:
                return "Telegram не принял токен. Скопируйте его у @BotFather целиком";
            case HttpURLConnection.HTTP_CONFLICT:
                return "этого бота уже слушает другая программа. Остановите её"
                        + " или создайте нового бота";
            default:
                return "Telegram: " + description + " (HTTP " + code + ")";
        }
    }

    private static String read(InputStream stream) throws IOException {
        // The loop stops once 4 MiB are buffered, so at most 4 MiB plus one 8 KiB chunk is kept.
        // Decoding once avoids splitting multi-byte UTF-8 characters across chunks.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Читаем не больше 4 МиБ и декодируем всё разом.
        while ((n = stream.read(buffer)) > 0 && out.size() < 4 * 1024 * 1024) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
