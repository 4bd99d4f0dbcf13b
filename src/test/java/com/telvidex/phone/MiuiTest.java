package com.telvidex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** The MIUI card on a Xiaomi phone; the app's classes are instrumented so Xiaomi.HERE is read anew. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.telvidex.phone")
public class MiuiTest {
  @Test public void xiaomiShowsItsSwitches() {
    ShadowBuild.setManufacturer("Xiaomi");
    Application app = Host.device();
    AppOpsManager ops = app.getSystemService(AppOpsManager.class);
    shadowOf(ops).setMode(Xiaomi.AUTOSTART, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    shadowOf(ops).setMode(Xiaomi.OPEN_FROM_BACKGROUND, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
    MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    String shown = Host.shown(screen);
    assertTrue(shown, shown.contains("MIUI\nАвтозапуск: включено\n" + Xiaomi.OPEN_FROM_BACKGROUND_NAME
        + " (прежде " + Xiaomi.OPEN_FROM_BACKGROUND_OLD_NAME + "): выключено"));
    Host.view(screen, "Открыть настройки приложения").performClick();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
  }
}
