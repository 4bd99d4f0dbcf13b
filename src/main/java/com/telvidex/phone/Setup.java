/*
 * Binds a Telegram bot and its owner, and runs the ChatGPT sign-in command, publishing its link or
 * device code to the UI. saveBot stores a checked token and clears the pair code, pairLink creates
 * a code and link, and startPairing polls Telegram in a background thread until the matching
 * /start arrives. startSignIn runs a worker that reads the command's output, publishes an
 * immutable SignInState and commits the result. The UI reads the volatile pairStatus and
 * signInState, and the Setup.class lock guards the worker fields and the commit steps.
 */
package com.telvidex.phone;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Setup {
    /**
     * Status text for the pairing screen; it is set to empty once an owner is paired.
     */
    static volatile String pairStatus = "";
    private static Thread pairing;
    private static Thread signInWorker;
    /**
     * Read under the Setup.class lock both when a link is published and when the worker finishes,
     * so a cancel request cannot land between those checks and the commit.
     */
    private static boolean cancelRequested;
    /**
     * Reset for every attempt, so each browser link can be opened at most once.
     */
    private static boolean signInOpened;
    private static final long PAIR_FOR_MS = 30 * 60 * 1000L;
    private static final long SIGN_IN_FOR_MS = 20 * 60 * 1000L;
    /**
     * Removes terminal colour escapes, which would otherwise split a URL or code and stop the
     * patterns from matching.
     */
    private static final Pattern ANSI = Pattern.compile("\u001B\\[[0-9;]*m");
    private static final Pattern BROWSER_URL = Pattern.compile("https://auth\\.openai\\.com/oauth/authorize\\S+");
    private static final Pattern DEVICE_URL = Pattern.compile("https://auth\\.openai\\.com/codex/device(?=\\s|$)");
    /**
     * Matches codes such as "ABCD-1234" or "ABCD-12345": uppercase letters or digits, four
     * characters, a dash, then four or five more.
     */
    private static final Pattern DEVICE_CODE = Pattern.compile("\\b[A-Z0-9]{4}-[A-Z0-9]{4,5}\\b");

    /** Immutable snapshot of the sign-in progress, so a link is never shown with another attempt's code. */
    static final class SignInState {
        final boolean active;
        final String status;
        final String url;
        final String code;

        SignInState(boolean active, String status, String url, String code) {
            this.active = active;
            this.status = status;
            this.url = url;
            this.code = code;
        }
    }
    /**
     * Always replaced as a whole and never changed in place, so readers see one attempt's message,
     * URL and code together.
     */
    static volatile SignInState signInState = new SignInState(false, "", "", "");

    private Setup() {
    }

    /**
     * The bot username is fetched before the lock is taken, so the network call never holds it.
     * Deleting pair-code makes the next pairLink create a fresh code and ends any pairing loop
     * still waiting on the old code.
     */
    static String saveBot(Userland vm, String token, String name) throws IOException {
        String cleaned = checkedBotToken(token);
        String username = Telegram.botUsername(cleaned);
        synchronized (Setup.class) {
            if (vm.ownerSet() || !vm.pendingOwner().isEmpty()) {
                throw new IOException("владелец уже привязан. Обновите токен текущего бота");
            }
            vm.saveToken(cleaned);
            vm.writeState("bot", username);
            vm.deleteState("pair-code");
            if (!name.trim().isEmpty()) vm.saveName(name.trim());
            vm.log("bot set: @" + username);
        }
        return username;
    }

    /**
     * Accepts only a token for the same bot: the new token must start with the stored token's text
     * up to and including the colon. Example: stored "123:abc" accepts "123:xyz" but rejects
     * "124:xyz". An empty stored token, or one with no colon after its first character, is always
     * rejected.
     */
    static void updateBotToken(Userland vm, String token) throws IOException {
        String cleaned = checkedBotToken(token);
        String current = vm.token();
        int separator = current.indexOf(':');
        if (separator <= 0
                || !cleaned.startsWith(current.substring(0, separator + 1))) {
            throw new IOException("вставьте новый токен того же бота из @BotFather");
        }
        String username = Telegram.botUsername(cleaned);
        vm.saveToken(cleaned);
        vm.writeState("bot", username);
        vm.log("bot token updated");
    }

    private static String checkedBotToken(String token) throws IOException {
        String cleaned = token.trim();
        if (!Telegram.TOKEN.matcher(cleaned).matches()) {
            throw new IOException("это не похоже на токен бота: он выглядит как 123456789:AAH…");
        }
        return cleaned;
    }

    /**
     * The code is stored, so repeated calls return the same link until saveBot deletes it. With no
     * saved bot the result is empty.
     */
    static String pairLink(Userland vm) {
        String username = vm.readState("bot");
        if (username.isEmpty()) return "";
        String code = vm.readState("pair-code");
        if (code.isEmpty()) {
            code = randomCode();
            vm.writeState("pair-code", code);
        }
        return "https://t.me/" + username + "?start=" + code;
    }

    /**
     * At most one pairing thread runs; another call while it is alive does nothing.
     */
    static synchronized void startPairing(Context context) {
        if (pairing != null && pairing.isAlive()) return;
        Userland vm = new Userland(context);
        pairStatus = "Жду, когда вы нажмёте Start в боте…";
        pairing = new Thread(new Runnable() {
            public void run() {
                pair(context, vm);
            }
        }, "pairing");
        pairing.start();
    }

    /**
     * The loop ends on a 30-minute deadline, when an owner is set or pending, or when pair-code no
     * longer equals the code read at the start.
     */
    private static void pair(Context context, Userland vm) {
        String token = vm.token();
        String code = vm.readState("pair-code");
        if (token.isEmpty() || code.isEmpty()) {
            pairStatus = "Сначала сохраните бота (шаг 1)";
            return;
        }
        long deadline = SystemClock.elapsedRealtime() + PAIR_FOR_MS;
        long offset = 0L;
        while (SystemClock.elapsedRealtime() < deadline
                && !vm.ownerSet() && vm.pendingOwner().isEmpty()
                && code.equals(vm.readState("pair-code"))) {
            try {
                JSONArray batch = Telegram.updates(token, offset, 25);
                for (int i = 0; i < batch.length(); i++) {
                    JSONObject update = batch.getJSONObject(i);
                    // Moves the offset past every update seen, so it is not fetched again; for
                    // example update_id 41 gives offset 42. Math.max keeps the offset from going
                    // back if updates arrive out of order.
                    offset = Math.max(offset, update.optLong("update_id") + 1L);
                    JSONObject message = update.optJSONObject("message");
                    JSONObject chat = message == null ? null : message.optJSONObject("chat");
                    JSONObject from = message == null ? null : message.optJSONObject("from");
                    // Only private chats with a known sender can pair.
                    if (chat == null || from == null || !"private".equals(chat.optString("type"))) continue;
                    // The trimmed text must be exactly "/start " plus the code, which is what the
                    // start parameter of pairLink's link sends.
                    if (("/start " + code).equals(message.optString("text").trim())) {
                        String name = (from.optString("first_name") + " " + from.optString("last_name")).trim();
                        String userName = from.optString("username");
                        synchronized (Setup.class) {
                            // Checked again under the lock that saveBot uses: if the token or code
                            // changed during polling, the thread gives up without recording an
                            // owner.
                            if (!token.equals(vm.token())
                                    || !code.equals(vm.readState("pair-code"))) return;
                            vm.setPendingOwner(from.optLong("id"),
                                    name + (userName.isEmpty() ? "" : " (@" + userName + ")"));
                        }
                        // One more request with the advanced offset, which now lies past the
                        // /start message, and 0 as the last argument. The owner is recorded
                        // already, so a failure here does not stop the steps below.
                        try {
                            Telegram.updates(token, offset, 0);
                        } catch (IOException ignored) {
                        }
                        vm.log("owner paired");
                        pairStatus = "";
                        TelvidexService.start(context,
                                "com.telvidex.phone.action.CHECK");
                        return;
                    }
                }
                pairStatus = "Жду, когда вы нажмёте Start в боте…";
            } catch (IOException | JSONException error) {
                pairStatus = "Не получается связаться с ботом: "
                        + error.getMessage() + ". Пробую ещё раз…";
                SystemClock.sleep(10000L);
            }
        }
        // The timeout message is shown only if nothing else ended the loop; a new owner or a
        // changed code leaves pairStatus as it is.
        if (!vm.ownerSet() && vm.pendingOwner().isEmpty()
                && code.equals(vm.readState("pair-code"))) {
            pairStatus = "Время ожидания вышло. Нажмите кнопку ещё раз";
        }
    }

    /**
     * Twelve characters drawn from 32 symbols without l, o, 0 or 1 give 32^12 = 2^60 possible
     * codes.
     */
    private static String randomCode() {
        final String alphabet = "abcdefghijkmnpqrstuvwxyz23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return code.toString();
    }

    // --- ChatGPT sign-in (OAuth) ------------------------------

    static synchronized void startSignIn(Context context, boolean deviceCode) {
        // A non-null worker means an attempt is running; it is set back to null only in signIn's
        // finally block, under this same lock.
        if (signInWorker != null) return;
        Context appContext = context.getApplicationContext();
        Userland vm = new Userland(appContext);
        if (!vm.canStartCodexLogin()) return;
        cancelRequested = false;
        signInOpened = false;
        signInState = new SignInState(true, deviceCode
                ? "Запрашиваю код устройства…" : "Готовлю страницу входа…",
                "", "");
        signInWorker = new Thread(new Runnable() {
            public void run() {
                signIn(appContext, vm, deviceCode);
            }
        }, "signin");
        signInWorker.start();
    }

    /** Asks the running sign-in to stop and interrupts its worker. */
    static synchronized void cancelSignIn() {
        if (signInWorker == null) return;
        cancelRequested = true;
        signInState = new SignInState(true, "Отменяю вход…", "", "");
        signInWorker.interrupt();
    }

    /** Lets the browser sign-in link of the shown state be opened only once. */
    static synchronized boolean takeBrowserSignIn(SignInState displayed) {
        // Compared by identity: a snapshot from an earlier attempt or stage fails. A state with a
        // device code never opens the browser.
        if (displayed != signInState || displayed.url.isEmpty()
                || !displayed.code.isEmpty() || signInOpened) return false;
        signInOpened = true;
        return true;
    }

    private static void signIn(Context context, Userland vm, boolean deviceCode) {
        // Read before the command runs, so the result can tell a first sign-in from a renewed one.
        boolean alreadySignedIn = vm.signedIn();
        String message = "Не удалось запустить вход. Попробуйте ещё раз.";
        Process login = null;
        try {
            // If the command fails to start, message keeps its generic failure text.
            login = vm.startSignInCommand(deviceCode);
            message = waitForSignIn(login, deviceCode);
        } catch (IOException error) {
            // Process already cleaned up below.
        } catch (InterruptedException error) {
            // An interrupted wait always ends as a cancelled sign-in.
            message = "Вход отменён.";
        } finally {
            // The process tree is killed by its recorded pid and the process is then destroyed;
            // this covers timeout, cancel and error exits.
            if (login != null && login.isAlive()) {
                int pid = vm.signInPid();
                if (pid > 0) Userland.killTree(pid);
                login.destroyForcibly();
            }
            // Successful credential writes must not be separated from state
            // clearing by cancelSignIn.
            synchronized (Setup.class) {
                // Cancellation wins even after a successful exit, so finishSignIn is never called
                // for a cancelled attempt.
                if (cancelRequested) {
                    message = "Вход отменён.";
                } else if (message.isEmpty()) {
                    try {
                        // Commit the new sign-in before clearing the pending markers.
                        vm.finishSignIn();
                        message = alreadySignedIn
                                ? "✓ Вход в ChatGPT обновлён" : "✓ Вход выполнен";
                    } catch (IOException storage) {
                        message = "Не удалось сохранить новый вход. "
                                + "Попробуйте ещё раз.";
                    }
                }
                // Runs in every outcome, together with resetting the worker, so a new attempt can
                // start.
                vm.clearPendingSignIn();
                signInState = new SignInState(false, message, "", "");
                signInWorker = null;
            }
        }
        // Only success messages begin with the check mark.
        if (message.startsWith("✓")) {
            vm.log("signed in to ChatGPT");
            // A renewed sign-in restarts the service; a first one only asks it to check.
            TelvidexService.start(context,
                    alreadySignedIn ? "com.telvidex.phone.action.RESTART" : "com.telvidex.phone.action.CHECK");
        }
    }

    /** Waits for the sign-in link and the command's exit, keeping only a bounded prefix of its output. */
    private static String waitForSignIn(Process login, boolean deviceCode)
            throws IOException, InterruptedException {
        long end = SystemClock.elapsedRealtime() + SIGN_IN_FOR_MS;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        boolean published = false;
        try (InputStream output = login.getInputStream()) {
            while (SystemClock.elapsedRealtime() < end) {
                // Reads only what available() reports, so a read never blocks; the loop can then
                // notice the deadline, and an interrupt during the sleep ends the wait as a
                // cancel. Output is still read after the link is published, so the command's pipe
                // does not fill up.
                int want = Math.min(output.available(), chunk.length);
                if (want > 0) {
                    int read = output.read(chunk, 0, want);
                    if (read < 0) break;
                    // After parsing, discard additional output.  The parser
                    // only needs its small, bounded prefix, and a runaway flood
                    // must not become unbounded Android memory growth.
                    if (!published && seen.size() < 32 * 1024) {
                        seen.write(chunk, 0, read);
                        published = publishSignInLink(seen, deviceCode);
                    }
                } else if (!login.isAlive()) {
                    break;
                }
                Thread.sleep(250L);
            }
        }
        // Checked after the loop because the loop also breaks when the process exits or the stream
        // ends.
        if (SystemClock.elapsedRealtime() >= end) {
            return "Время ожидания истекло. Начните вход заново.";
        }
        // exitValue is only read once the process is dead; a stream that ended while the process
        // was still alive counts as unfinished.
        if (!login.isAlive() && login.exitValue() == 0) return "";
        if (deviceCode && !published) {
            return "Не удалось получить код. Попробуйте ещё раз или войдите через браузер.";
        }
        return "Вход не завершён. Попробуйте ещё раз.";
    }
    /** Returns true once a complete, current auth link has been published. */
    private static synchronized boolean publishSignInLink(
            ByteArrayOutputStream seen, boolean deviceCode) {
        if (cancelRequested) return false;
        // The whole stored prefix is decoded again on each chunk. A multi-byte character cut at
        // the end of a chunk only affects the last, incomplete line, which is excluded below.
        String buffered = ANSI.matcher(buffered(seen)).replaceAll("");
        // Only complete lines are parsed; the device code is searched after the URL.
        int start = buffered.lastIndexOf('\n') + 1;
        Matcher url = (deviceCode ? DEVICE_URL : BROWSER_URL).matcher(buffered);
        url.region(0, start);
        Matcher code = DEVICE_CODE.matcher(buffered);
        // In device mode the code must appear after the URL, and on complete lines only.
        if (!url.find() || (deviceCode && !code.region(url.end(), start).find())) return false;
        String message = deviceCode
                ? "Скопируйте код из Скуби. На странице OpenAI войдите в ChatGPT и вставьте этот код."
                : "Войдите в ChatGPT в браузере и вернитесь в Скуби.";
        signInState = new SignInState(true, message, url.group(),
                deviceCode ? code.group() : "");
        return true;
    }

    private static String buffered(ByteArrayOutputStream seen) {
        return new String(seen.toByteArray(), StandardCharsets.UTF_8);
    }
}
