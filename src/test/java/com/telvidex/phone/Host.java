package com.telvidex.phone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** What the tests share: the device's shared storage, waiting for workers, finding views. */
final class Host {
  private Host() {}

  /** A device has its shared storage and native library folder; Robolectric's host has neither. */
  static Application device() {
    ShadowEnvironment.addExternalDir("sdcard");
    Application app = RuntimeEnvironment.getApplication();
    app.getApplicationInfo().nativeLibraryDir = new File(app.getFilesDir().getParentFile(), "lib").getPath();
    return app;
  }

  /** Waits up to 20 s for a worker thread's outcome, running the main looper meanwhile. */
  static void await(String what, Callable<Boolean> done) throws Exception {
    long until = System.currentTimeMillis() + 20_000;
    while (!done.call()) {
      if (System.currentTimeMillis() > until) fail("waited in vain for " + what);
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
      Thread.sleep(50);
    }
  }

  /** The action of the next service started, or null. */
  static String nextService() {
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    return intent == null ? null : intent.getAction();
  }

  /** Writes a file with its folders, as the guest or the app would have left it. */
  static void write(File file, String text) throws java.io.IOException {
    file.getParentFile().mkdirs();
    java.nio.file.Files.write(file.toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  /** A .tar.gz of members under dir, made by the machine's tar in the given format. */
  static File tarGz(File dir, String format, String... members) throws Exception {
    File out = File.createTempFile("test", ".tar.gz");
    java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList(
        "tar", "--format=" + format, "-P", "-czf", out.getPath(), "-C", dir.getPath()));
    command.addAll(java.util.Arrays.asList(members));
    if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) fail("tar " + command);
    return out;
  }

  /** Every visible text, one per line. */
  static String shown(Activity screen) {
    StringBuilder out = new StringBuilder();
    texts(screen.getWindow().getDecorView(), out);
    return out.toString();
  }

  private static void texts(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
  }

  /** The n-th visible view whose text or hint is this label. */
  @SuppressWarnings("unchecked")
  static <T extends TextView> T view(Activity screen, String label, int n) {
    java.util.List<TextView> found = new java.util.ArrayList<>();
    find(screen.getWindow().getDecorView(), label, found);
    if (found.size() <= n) fail("no view " + label);
    return (T) found.get(n);
  }

  static <T extends TextView> T view(Activity screen, String label) {
    return view(screen, label, 0);
  }

  private static void find(View view, String label, java.util.List<TextView> out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && (label.contentEquals(((TextView) view).getText())
        || label.contentEquals(String.valueOf(((TextView) view).getHint())))) out.add((TextView) view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), label, out);
    }
  }
}
