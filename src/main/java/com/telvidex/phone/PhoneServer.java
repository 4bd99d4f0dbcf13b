/*
 * Answers the guest's `phone` command over loopback while TelvidexService runs. The port and a
 * fresh secret go to tmp/phone-secret (mode 0600), which the guest sees as /tmp/phone-secret.
 * A request is the secret, the number of arguments and each argument, one per line; the answer is
 * the exit code on the first line, then the text.
 */
package com.telvidex.phone;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

final class PhoneServer implements Runnable {
    private final Context context;
    private final File secretFile;
    private final String secret;
    private ServerSocket server;

    PhoneServer(Context context, Userland userland) {
        this.context = context;
        secretFile = new File(userland.files, "tmp/phone-secret");
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        secret = hex.toString();
    }

    void start() {
        try {
            server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
            Userland.writePrivate(secretFile, (server.getLocalPort() + " " + secret + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            new Thread(this, "phone-server").start();
        } catch (IOException e) {
            new Userland(context).log("phone command unavailable: " + e);
        }
    }

    void close() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
    }

    @Override public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                new Thread(new Runnable() {
                    @Override public void run() { serve(socket); }
                }, "phone-answer").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(10_000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            if (!secret.equals(in.readLine())) return;
            List<String> args = new ArrayList<>();
            int count = Integer.parseInt(String.valueOf(in.readLine()).trim());
            for (int i = 0; i < count && i < 64; i++) args.add(String.valueOf(in.readLine()));
            String[] answer = answer(args);
            OutputStream out = s.getOutputStream();
            out.write((answer[0] + "\n" + answer[1]).getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException | NumberFormatException ignored) {
        }
    }

    /** The exit code and the text for one `phone` command. */
    private String[] answer(List<String> args) {
        String what = args.isEmpty() ? "" : args.remove(0);
        String text;
        if ("contacts".equals(what)) {
            if (!PhoneData.contactsAllowed(context)) return refused("contacts", "Контакты");
            boolean all = args.remove("--all");
            text = PhoneData.contacts(context, String.join(" ", args), all);
        } else if ("photos".equals(what)) {
            if (!PhoneData.filesAllowed(context)) return refused("photos", "Файлы и фото");
            int n = 10;
            if (!args.isEmpty() && args.get(0).matches("[0-9]{1,4}")) n = Integer.parseInt(args.remove(0));
            text = PhoneData.photos(context, n, String.join(" ", args));
        } else if ("device".equals(what)) {
            StringBuilder out = new StringBuilder();
            PhoneData.describeDevice(context, out);
            text = out.toString();
        } else {
            return new String[] {"2", "usage: phone contacts [TEXT] [--all] | phone photos [N] [TEXT] | phone device\n"};
        }
        return text.isEmpty() ? new String[] {"1", "nothing found\n"} : new String[] {"0", text};
    }

    private static String[] refused(String what, String button) {
        return new String[] {"3", "no access to " + what + ": ask the owner to press «" + button
                + "» in the card «" + PhoneData.CARD + "» of the phone app\n"};
    }
}
