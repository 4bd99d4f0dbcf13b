/*
 * The foreground service that keeps the assistant running. Every caller hands it an action string;
 * the actions run one after another on a single worker thread. CHECK prepares, installs and starts
 * what is missing, START and STOP switch the hold, RESTART stops without the hold and checks again.
 * While it runs it also answers the guest's `phone` command (PhoneServer).
 */
package com.telvidex.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TelvidexService extends Service {
    static final String CHECK = "com.telvidex.phone.action.CHECK";
    static final String START = "com.telvidex.phone.action.START";
    static final String STOP = "com.telvidex.phone.action.STOP";
    static final String RESTART = "com.telvidex.phone.action.RESTART";

    private static final String CHANNEL = "telvidex";
    private static final int NOTIFICATION = 1;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Userland userland;
    private PhoneServer phone;

    static void start(Context context, String action) {
        context.startForegroundService(new Intent(context, TelvidexService.class).setAction(action));
    }

    @Override public void onCreate() {
        super.onCreate();
        userland = new Userland(this);
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Скуби", NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION, notification("Скуби проверяется"));
        phone = new PhoneServer(this, userland);
        phone.start();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null || intent.getAction() == null ? CHECK : intent.getAction();
        worker.execute(new Runnable() {
            @Override public void run() { handle(action); }
        });
        return START_STICKY;
    }

    @Override public void onDestroy() {
        worker.shutdownNow();
        phone.close();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    private void handle(String action) {
        userland.log("service: " + action);
        if (STOP.equals(action) || RESTART.equals(action)) {
            if (STOP.equals(action)) userland.setHold(true);
            userland.stopRunLoop();
            int proot = userland.prootPid();
            if (proot > 0) Userland.killTree(proot);
            say("остановлен");
            if (STOP.equals(action)) {
                stopSelf();
                return;
            }
        }
        if (START.equals(action)) userland.setHold(false);
        check();
    }

    private void check() {
        if (userland.held()) return;
        WatchdogJob.schedule(this);
        Userland.Progress progress = new Userland.Progress() {
            @Override public void say(String text) { TelvidexService.this.say(text); }
        };
        try {
            userland.prepareRuntime();
            if (!userland.installed() || !userland.nodeRuntimeReady()) {
                boolean moving = userland.installed();
                try {
                    userland.install(progress);
                } catch (IOException e) {
                    if (!moving || !userland.canRunPreviousNode()) throw e;
                    startIfReady();
                    say("Скуби работает на прежнем Node.js: " + e.getMessage());
                    return;
                }
            }
            userland.applyPendingSetup();
            String owner = userland.pendingOwner();
            if (!owner.isEmpty()) {
                int code = userland.setupOwner(owner);
                if (code != 0) throw new IOException("владелец не записан (код " + code + "), подробности в logs/owner.log");
                userland.clearPendingOwner();
            }
            if (!userland.abilitiesDone()) userland.installAbilities(progress);
            say(startIfReady());
        } catch (IOException | RuntimeException e) {
            userland.log("check failed: " + e);
            say("Ошибка: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the run loop when everything it needs is there; returns the status to show. */
    private String startIfReady() throws IOException {
        if (!userland.ready()) return "Ждёт бота и вход в ChatGPT";
        if (!userland.ownerSet()) return "Ждёт владельца: нажмите Start в боте";
        if (userland.runLoopPid() == 0) userland.startTelvidex();
        return "работает";
    }

    private void say(String status) {
        userland.writeStatus(status);
        getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(status));
    }

    private Notification notification(String text) {
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_telvidex)
                .setContentTitle("Скуби")
                .setContentText(text)
                .setOngoing(true)
                .build();
    }
}
