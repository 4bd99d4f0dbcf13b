package com.telvidex.phone;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Owns the Ubuntu guest run under proot: runtime preparation, installation,
 * settings in .env and the guest processes.
 */
final class Userland {

    static final String TAG = "TelvidexPhone";

    private static final String SIGN_IN_DIR = ".telvidex-phone-signin";

    /** Level recorded in state once the abilities are installed. */
    private static final int ABILITIES_LEVEL = 6;

    /** Default assistant name passed to the installer. */
    private static final String ASSISTANT_NAME = "Scooby";

    /** Pinned Ubuntu base image. */
    private static final String UBUNTU_URL =
            "https://cdimage.ubuntu.com/ubuntu-base/releases/24.04/release/"
                    + "ubuntu-base-24.04.5-base-arm64.tar.gz";
    /** Expected SHA-256 of the Ubuntu archive. */
    private static final String UBUNTU_SHA256 =
            "";

    /** "version" field of package.json. */
    private static final Pattern VERSION = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]+)\"");

    /** Download attempts before giving up. */
    private static final int DOWNLOAD_ATTEMPTS = 3;

    /** Time limit for one installation step. */
    private static final long STEP_TIMEOUT_MS = 90L * 60 * 1000;

    /** Rotation thresholds for the logs. */
    private static final long APP_LOG_MAX = 2L * 1024 * 1024;
    private static final long TELVIDEX_LOG_MAX = 10L * 1024 * 1024;

    /** Guards every read-modify-write of .env. */
    private static final Object ENV_LOCK = new Object();

    private final Context context;
    /** App-private files: guest, logs, state. Wiped on uninstall. */
    final File files;
    final File rootfs;
    final File home;
    final File logs;

    private final File prootDir;
    private final File binDir;
    private final File tmp;
    private final File fakeProc;
    private final File stateDir;

    Userland(Context context) {
        this.context = context.getApplicationContext();
        files = this.context.getFilesDir();
        rootfs = new File(files, "rootfs");
        home = new File(rootfs, "home/telvidex");
        logs = new File(files, "logs");
        prootDir = new File(files, "proot");
        binDir = new File(files, "bin");
        tmp = new File(files, "tmp");
        fakeProc = new File(files, "fake-proc");
        stateDir = new File(files, "state");
    }

    // =====================================================================
    //  proot + bin: rebuilt when the app version changes
    // =====================================================================

    /**
     * Rebuilds proot/ and bin/ from the APK when the app version stamp changes:
     * links libtalloc.so.2, copies the scripts and writes the fake /proc files.
     */
    void prepareRuntime() throws IOException {
        File stamp = new File(prootDir, ".version");
        String version = versionStamp();
        if (version.equals(readSmall(stamp).trim())) {
            return;
        }
        deleteTree(prootDir);
        deleteTree(binDir);

        File lib = new File(prootDir, "lib");
        mkdirs(lib);
        File talloc = new File(lib, "libtalloc.so.2");
        try {
            Os.symlink(new File(nativeDir(), "libtalloc.so").getPath(), talloc.getPath());
        } catch (ErrnoException e) {
            throw new IOException("symlink libtalloc.so.2: " + e.getMessage());
        }

        copyAssets("scripts", binDir);

        writeFakeProc();

        mkdirs(tmp);
        mkdirs(logs);
        mkdirs(stateDir);
        // Remove the legacy sign-in output.
        File oldSignIn = new File(logs, "signin.log");
        if (oldSignIn.exists() && !oldSignIn.delete()) {
            log("could not remove legacy sign-in output");
        }

        writeSmall(stamp, version + "\n");
        log("runtime ready: " + version);
        String memory = memoryNote();
        if (!memory.isEmpty()) {
            log("Память по смыслу: " + memory);
        }
    }

    boolean installed() {
        return marker("telvidex").exists();
    }

    String nodeVersion() {
        File root = new File(rootfs, "opt/telvidex/node");
        if (!new File(root, "bin/node").isFile()
                || !new File(root, "bin/npm").isFile()) {
            return "";
        }
        String version = readSmall(new File(root, ".telvidex-version")).trim();
        return version.matches("v26\\.[0-9]+\\.[0-9]+") ? version : "";
    }

    boolean nodeRuntimeReady() {
        return !nodeVersion().isEmpty();
    }

    boolean canStartCodexLogin() {
        return nodeRuntimeReady()
                && new File(home, ".local/share/telvidex-kit/codex-ready").isFile()
                && new File(home, ".local/bin/codex").isFile();
    }

    boolean canRunPreviousNode() {
        try {
            return run(false, "node-check", 30_000L, null,
                    "/bin/bash", "/opt/telvidex/install-telvidex.sh", "check-runtime") == 0;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException e) {
            log("could not verify the previous Node runtime: " + e.getMessage());
            return false;
        }
    }

    // =====================================================================
    //  Installation
    // =====================================================================

    /**
     * Downloads and unpacks Ubuntu, runs setup.sh, then installs Telvidex with Node.js
     * (or moves an installed Telvidex to the new Node.js). A marker records each finished step.
     */
    void install(Progress on) throws IOException, InterruptedException {
        if (!marker("rootfs").exists()) {
            installRootfs(on);
            touch(marker("rootfs"));
        }
        if (!marker("setup").exists()) {
            on.say("Ставлю пакеты Ubuntu, это может занять несколько минут");
            copyIntoRootfs("setup.sh", "opt/telvidex/setup.sh");
            int code = run(true, "setup", STEP_TIMEOUT_MS, on,
                    "/bin/bash", "/opt/telvidex/setup.sh",
                    String.valueOf(Os.getuid()), String.valueOf(Os.getgid()),
                    TimeZone.getDefault().getID());
            if (code != 0) {
                throw new IOException("пакеты не встали (код " + code + "), подробности в logs/setup.log");
            }
            touch(marker("setup"));
        }
        boolean upgrade = installed();
        boolean nodeDone = upgrade && nodeRuntimeReady();
        if (nodeDone) {
            return;
        }
        on.say(upgrade
                ? "Переношу установленный Скуби на Node.js 26"
                : "Подготавливаю Node.js и Codex для Скуби");
        copyIntoRootfs("node-runtime.sh", "opt/telvidex/node-runtime.sh");
        copyIntoRootfs("node-profile.sh", "etc/profile.d/telvidex-node.sh");
        copyIntoRootfs("install-telvidex.sh", "opt/telvidex/install-telvidex.sh");
        int code = run(false, "install", STEP_TIMEOUT_MS, on,
                "/bin/bash", "/opt/telvidex/install-telvidex.sh",
                upgrade ? "migrate-node" : "install",
                ASSISTANT_NAME);
        if (code != 0) {
            throw new IOException("не удалось подготовить Скуби и Node.js (код " + code
                    + "), подробности в logs/install.log");
        }
        if (!nodeRuntimeReady()) {
            throw new IOException("Node.js 26 не активирован, подробности в logs/install.log");
        }
        if (!upgrade) {
            touch(marker("telvidex"));
        }
    }

    boolean abilitiesDone() {
        return String.valueOf(ABILITIES_LEVEL).equals(readState("abilities.level"));
    }

    /**
     * Two fields from memory.choice: the chosen model, and the search time or the
     * reason the memory is off.
     */
    private String[] memoryChoice() {
        String[] parts = readSmall(new File(home, ".local/share/telvidex-kit/memory.choice")).trim().split("\\s+");
        return parts.length >= 2 ? parts : new String[] {"", ""};
    }

    /** Whether the local-e5 memory model is installed. */
    boolean memoryInstalled() {
        return "local-e5".equals(memoryChoice()[0]);
    }

    boolean memoryOn() {
        return memoryInstalled() && "local-e5".equals(envValue("TELVIDEX_MEMORY_SEMANTIC"));
    }

    /** Switches meaning-based memory on or off in .env. */
    void switchMemory(boolean on) throws IOException {
        setEnv("TELVIDEX_MEMORY_SEMANTIC", on ? "local-e5" : "off");
        log("memory by meaning: switched " + (on ? "on" : "off") + " by the owner");
    }

    /** Search time for the screen. */
    String memorySeconds() {
        return seconds(memoryChoice()[1]);
    }

    /** Caption for the settings: either what is installed, or why it is not. */
    String memoryNote() {
        String[] choice = memoryChoice();
        if (choice[0].isEmpty()) {
            return "";
        }
        if (memoryInstalled()) {
            return memoryOn()
                    ? "включена, поиск занимает до " + seconds(choice[1])
                    : "выключена вами. Скуби ищет в памяти по словам";
        }
        if ("memory".equals(choice[1])) {
            return "выключена, ей нужно 4 ГБ оперативной памяти. Скуби ищет в памяти по словам";
        }
        if ("storage".equals(choice[1])) {
            return "выключена, ей нужно 1,5 ГБ свободного места. Скуби ищет в памяти по словам";
        }
        if ("failed".equals(choice[1])) {
            return "не установилась. Скуби ищет в памяти по словам";
        }
        return "выключена, это устройство ищет слишком медленно ("
                + seconds(choice[1]) + "). Скуби ищет в памяти по словам";
    }

    private static String seconds(String seconds) {
        try {
            long tenths = Math.round(Long.parseLong(seconds) / 100.0);
            return tenths / 10 + "," + tenths % 10 + " с";
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * Installs the programs that need root, upgrades Telvidex, installs its abilities
     * and then records the abilities level.
     */
    void installAbilities(Progress on) throws IOException, InterruptedException {
        copyIntoRootfs("abilities-root.sh", "opt/telvidex/abilities-root.sh");
        copyIntoRootfs("abilities.sh", "opt/telvidex/abilities.sh");
        copyIntoRootfs("install-telvidex.sh", "opt/telvidex/install-telvidex.sh");
        copyIntoRootfs(ownerPromptAsset(), "opt/telvidex/owner-prompt.txt");
        ability(true, "abilities", on, "программы для голоса и документов", "/opt/telvidex/abilities-root.sh");
        String oldVersion = telvidexVersion();
        ability(false, "upgrade", on, "обновление Скуби", "/opt/telvidex/install-telvidex.sh", "upgrade");
        String newVersion = telvidexVersion();
        if (!newVersion.equals(oldVersion)) {
            log("Telvidex " + oldVersion + " -> " + newVersion);
        }
        ability(false, "abilities", on, "голос, память и поиск", "/opt/telvidex/abilities.sh");
        writeState("abilities.level", String.valueOf(ABILITIES_LEVEL));
    }

    private void ability(boolean root, String log, Progress on, String name, String script, String... params)
            throws IOException, InterruptedException {
        String[] command = new String[params.length + 2];
        command[0] = "/bin/bash";
        command[1] = script;
        System.arraycopy(params, 0, command, 2, params.length);
        int code = run(root, log, STEP_TIMEOUT_MS, on, command);
        if (code != 0) {
            throw new IOException(name + " не установились (код " + code
                    + "), подробности в logs/" + log + ".log");
        }
    }

    private static String ownerPromptAsset() {
        return onRokidStation() ? "owner-prompt-station.txt" : "owner-prompt.txt";
    }

    static boolean onRokidStation() {
        return "rokid".equalsIgnoreCase(Build.MANUFACTURER)
                && Build.MODEL != null
                && Build.MODEL.toLowerCase(Locale.ROOT).startsWith("rg-station");
    }

    String telvidexVersion() {
        Matcher matcher = VERSION.matcher(readSmall(new File(home,
                ".telvidex/app/telvidex-agent/package.json")));
        return matcher.find() ? matcher.group(1) : "";
    }

    private void installRootfs(Progress on) throws IOException {
        File archive = new File(tmp, "ubuntu-base.tar.gz");
        if (!archive.exists()) {
            download(UBUNTU_URL, archive, UBUNTU_SHA256, on);
        }
        on.say("Распаковываю Ubuntu");
        // Unpack into a clean staging directory and rename it into place.
        File staging = new File(files, "rootfs.new");
        deleteTree(staging);
        deleteTree(rootfs);
        long since = System.currentTimeMillis();
        try (InputStream stream = new FileInputStream(archive)) {
            Tar.extractGz(stream, staging);
        }
        if (!staging.renameTo(rootfs)) {
            throw new IOException("cannot rename " + staging);
        }
        if (!archive.delete()) {
            log("could not delete " + archive);
        }
        log("Ubuntu unpacked in " + (System.currentTimeMillis() - since) / 1000 + " s");
    }

    /**
     * Downloads url into a .part file and renames it into place once the SHA-256
     * matches. Failed attempts delete the .part file and are retried after a pause.
     */
    private void download(String url, File into, String sha256, Progress on) throws IOException {
        mkdirs(into.getParentFile());
        File part = new File(into.getPath() + ".part");
        IOException last = null;
        for (int attempt = 1; attempt <= DOWNLOAD_ATTEMPTS; attempt++) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(30_000);
                connection.setReadTimeout(60_000);
                try {
                    int status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + status + " for " + url);
                    }
                    long total = connection.getContentLengthLong();
                    try (InputStream stream = connection.getInputStream();
                            OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        long done = 0;
                        long reported = 0;
                        while ((read = stream.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                            digest.update(buffer, 0, read);
                            done += read;
                            if (done >= reported) {
                                on.say("Скачиваю Ubuntu: " + mb(done)
                                        + (total > 0 ? " из " + mb(total) : "") + " МБ");
                                reported = done + 5L * 1024 * 1024;
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                String actual = hex(digest.digest());
                if (!actual.equals(sha256)) {
                    throw new IOException("архив Ubuntu не совпал по контрольной сумме");
                }
                if (!part.renameTo(into)) {
                    throw new IOException("cannot rename " + part);
                }
                return;
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            } catch (IOException e) {
                last = e;
                part.delete();
                log("download, attempt " + attempt + ": " + e);
                try {
                    Thread.sleep(5_000L * attempt);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted");
                }
            }
        }
        throw last;
    }

    // =====================================================================
    //  Token, name, sign-in and owner
    // =====================================================================

    boolean ready() {
        return hasValue(env(), "TELEGRAM_BOT_TOKEN") && signedIn();
    }

    File instance() {
        return new File(home, ".telvidex/instances/default");
    }

    private File env() {
        return new File(instance(), ".env");
    }

    boolean hasToken() {
        return !token().isEmpty();
    }

    /** Signed in once the Codex login has left auth.json behind. */
    boolean signedIn() {
        return new File(home, ".codex/auth.json").isFile();
    }

    boolean ownerSet() {
        return hasValue(env(), "OWNER_TELEGRAM_USER_IDS");
    }

    String token() {
        String pending = readState("token.pending").trim();
        return pending.isEmpty() ? envValue("TELEGRAM_BOT_TOKEN") : pending;
    }

    /** Until .env exists the token waits in {@code state/token.pending}. */
    void saveToken(String token) throws IOException {
        synchronized (ENV_LOCK) {
            if (env().isFile()) {
                setEnvLocked("TELEGRAM_BOT_TOKEN", token);
                deleteState("token.pending");
            } else {
                writeSmall(new File(stateDir, "token.pending"), token + "\n");
            }
        }
    }

    void saveName(String name) throws IOException {
        if (env().isFile()) {
            setEnv("ASSISTANT_NAME", name);
        } else {
            writeState("name.pending", name);
        }
    }

    /** Moves the pending token and name into .env once it exists. */
    void applyPendingSetup() throws IOException {
        if (!env().isFile()) {
            return;
        }
        synchronized (ENV_LOCK) {
            String pending = readState("token.pending");
            if (!pending.isEmpty()) {
                setEnvLocked("TELEGRAM_BOT_TOKEN", pending);
                deleteState("token.pending");
            }
        }
        String pending = readState("name.pending").trim();
        if (!pending.isEmpty()) {
            setEnv("ASSISTANT_NAME", pending);
            deleteState("name.pending");
        }
    }

    /** The owner awaiting confirmation: id and name on two lines. */
    String pendingOwner() {
        String id = readState("owner-pending").split("\n", 2)[0].trim();
        return id.matches("[0-9]{1,20}") ? id : "";
    }

    String pendingOwnerName() {
        String[] lines = readState("owner-pending").split("\n");
        return lines.length > 1 ? lines[1].trim() : "";
    }

    void setPendingOwner(long id, String name) {
        writeState("owner-pending", id + "\n" + name.replace('\n', ' '));
    }

    void clearPendingOwner() {
        deleteState("owner-pending");
    }

    int setupOwner(String telegramId) throws IOException, InterruptedException {
        copyIntoRootfs("setup-owner.sh", "opt/telvidex/setup-owner.sh");
        copyIntoRootfs(ownerPromptAsset(), "opt/telvidex/owner-prompt.txt");
        return run(false, "owner", 3 * 60 * 1000L, null,
                "/bin/bash", "/opt/telvidex/setup-owner.sh", telegramId);
    }

    // =====================================================================
    //  State: one value in a file, atomic replacement
    // =====================================================================

    String readState(String name) {
        return readSmall(new File(stateDir, name)).trim();
    }

    void writeState(String name, String value) {
        try {
            writeSmall(new File(stateDir, name), value + "\n");
        } catch (IOException e) {
            log("could not write state " + name + ": " + e.getMessage());
        }
    }

    void deleteState(String name) {
        File file = new File(stateDir, name);
        if (file.exists() && !file.delete()) {
            log("could not delete state " + name);
        }
    }

    // ---- .env: KEY="value" lines -----

    private String envValue(String name) {
        for (String line : readSmall(env()).split("\n")) {
            if (line.startsWith(name + "=")) {
                String value = line.substring(name.length() + 1).trim();
                if (value.length() >= 2
                        && (value.startsWith("\"") || value.startsWith("'"))) {
                    value = value.substring(1, value.length() - 1);
                }
                return value.trim();
            }
        }
        return "";
    }

    /** Replaces one .env entry under the env lock. */
    private void setEnv(String name, String value) throws IOException {
        synchronized (ENV_LOCK) {
            setEnvLocked(name, value);
        }
    }

    private void setEnvLocked(String name, String value) throws IOException {
        File env = env();
        String content = new String(Files.readAllBytes(env.toPath()), StandardCharsets.UTF_8);
        String line = name + "=\"" + value.replaceAll("[\\r\\n\"\\\\]", "") + "\"";
        StringBuilder builder = new StringBuilder();
        boolean replaced = false;
        for (String existing : content.split("\n")) {
            if (existing.startsWith(name + "=")) {
                if (!replaced) {
                    builder.append(line).append('\n');
                    replaced = true;
                }
            } else {
                builder.append(existing).append('\n');
            }
        }
        if (!replaced) {
            builder.append(line).append('\n');
        }
        replaceEnv(builder.toString());
    }

    private void replaceEnv(String content) throws IOException {
        File env = env();
        File replacement = new File(env.getParentFile(), ".env.app-new");
        try (OutputStream out = new FileOutputStream(replacement)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        chmod(replacement, 0600);
        if (!replacement.renameTo(env)) {
            throw new IOException("cannot replace " + env);
        }
    }

    // ---- Telvidex settings --------------------------------------

    String setting(String key) {
        return envValue(key);
    }

    /**
     * Writes the given values and drops the removed keys in one replacement of .env.
     * JSON lists and objects are single-quoted, everything else double-quoted.
     */
    void saveSettings(Map<String, String> values, Collection<String> removed) throws IOException {
        synchronized (ENV_LOCK) {
            saveSettingsLocked(values, removed);
        }
    }

    private void saveSettingsLocked(Map<String, String> values, Collection<String> removed)
            throws IOException {
        File env = env();
        if (!env.isFile()) {
            throw new IOException("Скуби ещё не установлен");
        }
        String content = new String(Files.readAllBytes(env.toPath()), StandardCharsets.UTF_8);
        Map<String, String> pending = new HashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String value = entry.getValue().replaceAll("[\\r\\n]", "");
            pending.put(entry.getKey(), value.startsWith("[") || value.startsWith("{")
                    ? entry.getKey() + "='" + value + "'"
                    : entry.getKey() + "=\"" + value.replaceAll("[\"\\\\]", "") + "\"");
        }
        StringBuilder builder = new StringBuilder();
        for (String existing : content.split("\n")) {
            int separator = existing.indexOf('=');
            String key = separator > 0 ? existing.substring(0, separator) : "";
            if (removed.contains(key)) {
                continue;
            }
            if (pending.containsKey(key)) {
                String line = pending.remove(key);
                if (line != null) {
                    builder.append(line).append('\n');
                }
                pending.put(key, null); // repeated duplicate entry is not copied
            } else {
                builder.append(existing).append('\n');
            }
        }
        for (String key : values.keySet()) {
            String line = pending.get(key);
            if (line != null) {
                builder.append(line).append('\n');
            }
        }
        replaceEnv(builder.toString());
    }

    /** Writes a file readable only by the app, replacing the old one by rename. */
    static void writePrivate(File file, byte[] bytes) throws IOException {
        mkdirs(file.getParentFile());
        File temporary = new File(file.getParentFile(), "." + file.getName() + ".new");
        if (temporary.exists() && !temporary.delete()) {
            throw new IOException("cannot replace " + temporary);
        }
        try (OutputStream out = new FileOutputStream(temporary)) {
            chmod(temporary, 0600);
            out.write(bytes);
        }
        if (!temporary.renameTo(file)) {
            throw new IOException("cannot replace " + file);
        }
    }

    // =====================================================================
    //  Google
    // =====================================================================

    int googleAccess(boolean on) throws IOException, InterruptedException {
        copyIntoRootfs("google-access.sh", "opt/telvidex/google-access.sh");
        return run(false, "google", 3 * 60 * 1000L, null,
                "/bin/bash", "/opt/telvidex/google-access.sh", on ? "on" : "off");
    }

    // =====================================================================
    //  Telvidex processes
    // =====================================================================

    Process startTelvidex() throws IOException {
        copyIntoRootfs("run-telvidex-app.sh", "opt/telvidex/run-telvidex-app.sh");
        copyIntoRootfs("station", "usr/local/bin/station");
        copyIntoRootfs("phone", "usr/local/bin/phone");
        File log = new File(logs, "telvidex.log");
        rotate(log, TELVIDEX_LOG_MAX);
        appendLine(log, "=== the app starts Telvidex " + now());
        return start(false, log, prootPidFile(), "/bin/bash", "/opt/telvidex/run-telvidex-app.sh");
    }

    /** The pid is checked against cmdline, so a stale pid of another process is ignored. */
    int runLoopPid() {
        int pid = parsePid(readSmall(new File(home, "run-telvidex.pid")));
        return pid > 0 && readSmall(new File("/proc/" + pid + "/cmdline"))
                .contains("run-telvidex-app.sh") ? pid : 0;
    }

    boolean stopRunLoop() {
        int pid = runLoopPid();
        if (pid <= 0) {
            return false;
        }
        android.os.Process.sendSignal(pid, OsConstants.SIGTERM);
        return true;
    }

    int prootPid() {
        int pid = parsePid(readSmall(prootPidFile()));
        return pid > 0 && readSmall(new File("/proc/" + pid + "/cmdline"))
                .contains("libproot.so") ? pid : 0;
    }

    private File prootPidFile() {
        return new File(tmp, "proot.pid");
    }

    /**
     * Kills a process together with its descendants and the processes it traces,
     * found by walking /proc. The app's own process is never signalled.
     */
    static void killTree(int parent) {
        Map<Integer, List<Integer>> children = new HashMap<>();
        Map<Integer, Integer> tracers = new HashMap<>();
        File[] entries = new File("/proc").listFiles();
        if (entries != null) {
            for (File entry : entries) {
                int pid = parsePid(entry.getName());
                if (pid <= 0) {
                    continue;
                }
                String stat = readSmall(new File(entry, "stat"));
                int end = stat.lastIndexOf(')');
                if (end < 0 || end + 2 >= stat.length()) {
                    continue;
                }
                String[] fields = stat.substring(end + 2).split(" ");
                if (fields.length < 2) {
                    continue;
                }
                int ppid = parsePid(fields[1]);
                List<Integer> list = children.get(ppid);
                if (list == null) {
                    children.put(ppid, list = new ArrayList<>());
                }
                list.add(pid);
                for (String status : readSmall(new File(entry, "status")).split("\n")) {
                    if (status.startsWith("TracerPid:")) {
                        tracers.put(pid, parsePid(status.substring(10).trim()));
                    }
                }
            }
        }

        Set<Integer> victims = new LinkedHashSet<>();
        Deque<Integer> queue = new ArrayDeque<>();
        queue.add(parent);
        for (Map.Entry<Integer, Integer> tracer : tracers.entrySet()) {
            if (tracer.getValue() == parent) {
                queue.add(tracer.getKey());
            }
        }
        while (!queue.isEmpty()) {
            int pid = queue.poll();
            if (pid == android.os.Process.myPid() || !victims.add(pid)) {
                continue;
            }
            List<Integer> kids = children.get(pid);
            if (kids != null) {
                queue.addAll(kids);
            }
        }
        /* Reverse order: descendants are killed before their parents. */
        List<Integer> order = new ArrayList<>(victims);
        Collections.reverse(order);
        for (int pid : order) {
            android.os.Process.sendSignal(pid, OsConstants.SIGKILL);
        }
    }

    /**
     * Starts {@code codex login} with a temporary private CODEX_HOME; with deviceCode
     * it adds {@code --device-auth}. Any earlier sign-in is killed first.
     */
    Process startSignInCommand(boolean deviceCode) throws IOException {
        File pidFile = new File(tmp, "signin.pid");
        int existing = signInPid();
        if (existing > 0) {
            killTree(existing);
        }
        if (pidFile.exists() && !pidFile.delete()) {
            throw new IOException("cannot remove stale sign-in pid");
        }
        clearPendingSignIn();
        try {
            Os.mkdir(new File(home, SIGN_IN_DIR).getPath(), 0700);
        } catch (ErrnoException e) {
            throw new IOException("could not prepare the sign-in directory", e);
        }
        return deviceCode
                ? start(false, null, pidFile,
                        "env", "CODEX_HOME=/home/telvidex/" + SIGN_IN_DIR,
                        "codex", "login", "--device-auth")
                : start(false, null, pidFile,
                        "env", "CODEX_HOME=/home/telvidex/" + SIGN_IN_DIR,
                        "codex", "login");
    }

    /**
     * Moves the new auth.json into ~/.codex with one rename; symlinks and empty
     * files are rejected.
     */
    void finishSignIn() throws IOException {
        File pending = new File(new File(home, SIGN_IN_DIR), "auth.json");
        File active = new File(home, ".codex");
        mkdirs(active);
        try {
            StructStat stat = Os.lstat(pending.getPath());
            if (!OsConstants.S_ISREG(stat.st_mode) || stat.st_size == 0) {
                throw new IOException("login produced no credential");
            }
            Os.chmod(pending.getPath(), 0600);
            Os.rename(pending.getPath(), new File(active, "auth.json").getPath());
        } catch (ErrnoException e) {
            throw new IOException("could not install the new credential", e);
        }
    }

    void clearPendingSignIn() {
        deleteTree(new File(home, SIGN_IN_DIR));
    }

    /** Pid of the running sign-in, or 0. */
    int signInPid() {
        int pid = parsePid(readSmall(new File(tmp, "signin.pid")));
        if (pid <= 0) {
            return 0;
        }
        String cmdline = readSmall(new File("/proc/" + pid + "/cmdline"));
        return cmdline.contains("libproot.so")
                && (cmdline.contains("codex\u0000login") || cmdline.contains("exec codex login"))
                ? pid : 0;
    }

    /**
     * @return exit code, or -1 if the timeout has expired and the process has been killed
     */
    private int run(boolean asRoot, String log, long timeoutMs, Progress on,
            String... command) throws IOException, InterruptedException {
        File logFile = new File(logs, log + ".log");
        File pidFile = new File(tmp, log + ".pid");
        rotate(logFile, APP_LOG_MAX);
        appendLine(logFile, "=== " + log + " " + now());
        // Progress is read only from what this run appends.
        long offset = logFile.length();
        Process process = start(asRoot, logFile, pidFile, command);
        long deadline = System.nanoTime() + timeoutMs * 1000000L;
        String shown = "";
        try {
            while (!process.waitFor(2, TimeUnit.SECONDS)) {
                if (System.nanoTime() > deadline) {
                    kill(process, pidFile);
                    return -1;
                }
                if (on != null) {
                    String note = lastNote(logFile, offset);
                    if (!note.isEmpty() && !note.equals(shown)) {
                        on.say(note);
                        shown = note;
                    }
                }
            }
        } catch (InterruptedException e) {
            kill(process, pidFile);
            throw e;
        }
        return process.exitValue();
    }

    /** Runs a script in the guest and appends its exit code to a log. */
    void lab(String script) {
        String note;
        try {
            int code = run(false, "lab", 10 * 60 * 1000L, null,
                    "/bin/bash", script);
            note = "[exit " + code + "]";
        } catch (IOException | InterruptedException e) {
            note = "[failed: " + e.getMessage() + "]";
        }
        try {
            appendLine(new File(logs, "lab.log"), note);
        } catch (IOException e) {
            log("lab: " + e.getMessage());
        }
    }

    private static void kill(Process process, File pidFile) {
        int pid = parsePid(readSmall(pidFile));
        if (pid > 0) {
            killTree(pid);
        }
        process.destroyForcibly();
    }

    /** Text of the last complete marked line written to the log after offset. */
    private static String lastNote(File log, long offset) {
        try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
            long end = file.length();
            long from = Math.max(offset, end - 16 * 1024);
            if (from >= end) {
                return "";
            }
            byte[] bytes = new byte[(int) (end - from)];
            file.seek(from);
            file.readFully(bytes);
            String text = "\n" + new String(bytes, StandardCharsets.UTF_8);
            int marker = text.lastIndexOf("\n>> ");
            if (marker < 0) {
                return "";
            }
            int lineEnd = text.indexOf('\n', marker + 1);
            if (lineEnd < 0) { /* An unfinished line is skipped. */
                return "";
            }
            return text.substring(marker + 4, lineEnd).trim();
        } catch (IOException e) {
            return "";
        }
    }

    /** Runs a command in the guest through enter.sh under {@code /system/bin/sh}. */
    private Process start(boolean asRoot, File log, File pidFile,
            String... command) throws IOException {
        List<String> argv = new ArrayList<>();
        argv.add("/system/bin/sh");
        argv.add(new File(binDir, "enter.sh").getPath());
        if (asRoot) {
            argv.add("--root");
        }
        Collections.addAll(argv, command);

        ProcessBuilder builder = new ProcessBuilder(argv);
        builder.directory(files);
        // stdin is always /dev/null.
        builder.redirectInput(new File("/dev/null"));
        builder.redirectErrorStream(true);
        if (log != null) {
            builder.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        }
        Map<String, String> env = builder.environment();
        env.put("TELVIDEX_FILES", files.getPath());
        env.put("TELVIDEX_NATIVE", nativeDir());
        env.put("TELVIDEX_PIDFILE", pidFile.getPath());
        return builder.start();
    }

    // =====================================================================
    //  Hold flag and status
    // =====================================================================

    boolean held() {
        return new File(files, "hold").exists();
    }

    void setHold(boolean hold) {
        File file = new File(files, "hold");
        if (hold) {
            touch(file);
        } else if (file.exists() && !file.delete()) {
            log("could not delete " + file);
        }
    }

    /** Time and status line for the screen. */
    void writeStatus(String status) {
        try {
            writeSmall(new File(files, "status.txt"), now() + "\n" + status + "\n");
        } catch (IOException e) {
            Log.w(TAG, "status: " + e);
        }
    }

    String status() {
        String text = readSmall(new File(files, "status.txt")).trim();
        return text.isEmpty() ? "Скуби ещё не запускался" : text;
    }

    // =====================================================================
    //  Logs
    // =====================================================================

    /** Tail of the log of the current installation step. */
    String currentLogTail(int maxBytes) {
        File log = !marker("setup").exists() ? new File(logs, "setup.log")
                : installed() && nodeRuntimeReady() ? new File(logs, "telvidex.log")
                : new File(logs, "install.log");
        // While the abilities are not done, a recently modified ability log is shown instead.
        if (marker("setup").exists() && installed() && nodeRuntimeReady()) {
            for (String name : new String[] {"abilities.log", "upgrade.log"}) {
                File candidate = new File(logs, name);
                if (!abilitiesDone()
                        && System.currentTimeMillis() - candidate.lastModified() < 60_000) {
                    log = candidate;
                }
            }
        }
        return log.getName() + ":\n" + tail(log, maxBytes);
    }

    String appLogTail(int maxBytes) {
        return tail(new File(logs, "app.log"), maxBytes);
    }

    /** The app's own log: logcat and logs/app.log. */
    void log(String text) {
        Log.i(TAG, text);
        try {
            mkdirs(logs);
            File out = new File(logs, "app.log");
            rotate(out, APP_LOG_MAX);
            appendLine(out, now() + " " + text);
        } catch (IOException e) {
            Log.w(TAG, "app.log: " + e);
        }
    }

    // =====================================================================
    //  Plumbing
    // =====================================================================

    private String nativeDir() {
        return context.getApplicationInfo().nativeLibraryDir;
    }

    private File marker(String name) {
        return new File(stateDir, name + ".done");
    }

    private String versionStamp() {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return info.versionCode + "/" + info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    /** A directory is listed, a file is copied. */
    private void copyAssets(String from, File to) throws IOException {
        AssetManager assets = context.getAssets();
        String[] children = assets.list(from);
        if (children != null && children.length > 0) {
            mkdirs(to);
            for (String child : children) {
                copyAssets(from + "/" + child, new File(to, child));
            }
            return;
        }
        try (InputStream in = assets.open(from);
                OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
        }
        chmod(to, 0700);
    }

    /** Copies a file from bin/ into the rootfs, replacing the old one by rename. */
    private void copyIntoRootfs(String asset, String relative) throws IOException {
        File target = new File(rootfs, relative);
        mkdirs(target.getParentFile());
        File temporary = new File(target.getParentFile(), "." + target.getName() + ".new");
        try (InputStream in = new FileInputStream(new File(binDir, asset));
                OutputStream out = new FileOutputStream(temporary)) {
            copy(in, out);
        }
        chmod(temporary, 0755);
        if (!temporary.renameTo(target)) {
            throw new IOException("cannot replace " + target);
        }
    }

    /** Synthetic /proc files for the guest; the CPU lines scale with the core count. */
    private void writeFakeProc() throws IOException {
        int threads = Math.max(1, Runtime.getRuntime().availableProcessors());
        StringBuilder stat = new StringBuilder();
        stat.append("cpu  ").append(1957 * threads).append(" 0 ")
                .append(2877 * threads).append(' ').append(93280 * threads).append(" 0 0 0 0 0 0\n");
        for (int i = 0; i < threads; i++) {
            stat.append("cpu").append(i).append(" 1957 0 2877 93280 0 0 0 0 0 0\n");
        }
        stat.append("intr 63361 0 0 0 0 0 0 0 0 0 0\n")
                .append("ctxt 38014093\n")
                .append("btime ").append(System.currentTimeMillis() / 1000).append("\n")
                .append("processes 26442\n")
                .append("procs_running 1\n")
                .append("procs_blocked 0\n")
                .append("softirq 75663 0 5903 6 25375 10774 0 243 11685 0 21677\n");
        writeSmall(new File(fakeProc, "stat"), stat.toString());
        writeSmall(new File(fakeProc, "loadavg"), "0.12 0.08 0.05 1/120 2642\n");
        writeSmall(new File(fakeProc, "uptime"), "939.13 1871.92\n");
        writeSmall(new File(fakeProc, "version"),
                "Linux version " + System.getProperty("os.version") + " (android@localhost) #1 SMP PREEMPT\n");
        writeSmall(new File(fakeProc, "vmstat"),
                "nr_free_pages 136776\n"
                        + "nr_inactive_anon 1220\n"
                        + "nr_active_anon 33014\n"
                        + "nr_inactive_file 70376\n"
                        + "nr_active_file 14322\n"
                        + "nr_unevictable 0\n"
                        + "nr_mlock 0\n"
                        + "nr_anon_pages 33884\n"
                        + "nr_mapped 17541\n"
                        + "nr_file_pages 85748\n"
                        + "nr_dirty 7\n"
                        + "nr_writeback 0\n"
                        + "nr_shmem 1039\n"
                        + "pgpgin 285466\n"
                        + "pgpgout 166436\n"
                        + "pswpin 0\n"
                        + "pswpout 0\n"
                        + "pgfault 1214561\n"
                        + "pgmajfault 1240\n");
        writeSmall(new File(fakeProc, "sys/kernel/cap_last_cap"), "40\n");
        writeSmall(new File(fakeProc, "sys/fs/inotify/max_user_watches"), "8192\n");
        writeSmall(new File(fakeProc, "sys/crypto/fips_enabled"), "0\n");
    }

    /** Deletes a tree without following symlinks; failures are only logged. */
    static void deleteTree(File file) {
        StructStat stat;
        try {
            stat = Os.lstat(file.getPath());
        } catch (ErrnoException e) {
            return;
        }
        if (OsConstants.S_ISDIR(stat.st_mode)) {
            // Make the directory listable and writable first.
            try {
                Os.chmod(file.getPath(), 0700);
            } catch (ErrnoException ignored) {
            }
            String[] children = file.list();
            if (children != null) {
                for (String child : children) {
                    deleteTree(new File(file, child));
                }
            }
        }
        if (!file.delete()) {
            Log.w(TAG, "could not delete " + file);
        }
    }

    private static boolean hasValue(File env, String name) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(env), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(name + "=")) {
                    String value = line.substring(name.length() + 1).trim();
                    if (value.length() >= 2
                            && (value.startsWith("\"") || value.startsWith("'"))) {
                        value = value.substring(1, value.length() - 1);
                    }
                    return !value.trim().isEmpty();
                }
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /** The last bytes of a file, starting at a line boundary. */
    private static String tail(File file, int maxBytes) {
        if (!file.isFile()) {
            return "(пока пусто)";
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long size = in.length();
            long from = Math.max(0, size - maxBytes);
            byte[] bytes = new byte[(int) (size - from)];
            in.seek(from);
            in.readFully(bytes);
            String text = new String(bytes, StandardCharsets.UTF_8);
            if (from > 0) {
                int broken = text.indexOf('\n');
                if (broken >= 0) {
                    text = text.substring(broken + 1);
                }
            }
            return text.replaceAll(Telegram.TOKEN.pattern(), "***");
        } catch (IOException e) {
            return "(не читается: " + e.getMessage() + ")";
        }
    }

    private static void rotate(File file, long limit) {
        if (file.length() > limit) {
            File backup = new File(file.getPath() + ".1");
            backup.delete();
            if (!file.renameTo(backup)) {
                Log.w(TAG, "could not rotate " + file);
            }
        }
    }

    private static void appendLine(File file, String line) throws IOException {
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a small file whole, stopping after about 64 KiB; empty on error. */
    static String readSmall(File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            StringBuilder out = new StringBuilder();
            int read;
            while ((read = in.read(buffer)) > 0 && out.length() < 64 * 1024) {
                out.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
            }
            return out.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /** Write-by-rename: a reader never sees half a file. */
    private static void writeSmall(File file, String text) throws IOException {
        mkdirs(file.getParentFile());
        File temporary = new File(file.getParentFile(), "." + file.getName() + ".new");
        try (OutputStream out = new FileOutputStream(temporary)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        if (!temporary.renameTo(file)) {
            throw new IOException("cannot replace " + file);
        }
    }

    private void touch(File file) {
        try {
            writeSmall(file, now() + "\n");
        } catch (IOException e) {
            log("could not write " + file + ": " + e);
        }
    }

    private static void mkdirs(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
    }

    private static void chmod(File file, int mode) throws IOException {
        try {
            Os.chmod(file.getPath(), mode);
        } catch (ErrnoException e) {
            throw new IOException("chmod " + file + ": " + e.getMessage());
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    static int parsePid(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format(Locale.US, "", b & 0xff));
        }
        return out.toString();
    }

    private static String mb(long bytes) {
        return String.valueOf(bytes / (1024L * 1024));
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date());
    }

    /** Progress messages for the screen. */
    interface Progress {
        void say(String text);
    }
}
