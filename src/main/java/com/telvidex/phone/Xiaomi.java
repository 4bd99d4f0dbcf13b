/*
 * Reads vendor-specific app-op codes through a reflective call to AppOpsManager.checkOpNoThrow and
 * returns true, false or null for unknown. Failures are cached in static state, a missing method
 * for all ops and a failed call for one op, and synchronized guards that state.
 */
package com.telvidex.phone;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Разрешения MIUI, которые проверяются через AppOps.
 */
final class Xiaomi {

    static final int AUTOSTART = 10008;     // коды AppOps MIUI
    static final int OPEN_FROM_BACKGROUND = 10021;

    /**
     * Evaluated once at class load from Build.MANUFACTURER.
     */
    static final boolean HERE = "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);

    /** Коды, на которые MIUI не ответила. */
    private static final Set<Integer> unknown = new HashSet<>();
    /**
     * Once the lookup fails, every later call returns null for the rest of the process.
     */
    private static boolean noMethod;
    private static Method checkOp;

    private Xiaomi() { }

    /**
     * null = неизвестно (чужой вендор или MIUI не ответила).
     */
    static synchronized Boolean allowed(Context context, int op) {
        // Cached failures are checked before any reflection, so repeated calls for an unanswered
        // op return null at once.
        if (!HERE || noMethod || unknown.contains(op)) {
            return null;
        }
        try {
            if (checkOp == null) {
                checkOp = AppOpsManager.class.getMethod("checkOpNoThrow",
                        int.class, int.class, String.class);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            noMethod = true;
            return null;
        }
        try {
            int r = (int) checkOp.invoke(context.getSystemService(AppOpsManager.class),
                    op, android.os.Process.myUid(), context.getPackageName());
            // MODE_ALLOWED maps to true, and IGNORED or ERRORED map to false. Any other mode, such
            // as MODE_DEFAULT, returns null without being cached.
            if (r == AppOpsManager.MODE_ALLOWED) {
                return true;
            }
            if (r == AppOpsManager.MODE_IGNORED || r == AppOpsManager.MODE_ERRORED) {
                return false;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Only an exception marks the op as unknown for later calls.
            unknown.add(op);
        }
        return null;
    }

    /** Прежнее название ползунка в настройках MIUI. */
    static final String OPEN_FROM_BACKGROUND_OLD_NAME = "«Отображать всплывающие окна, когда запущено в фоновом режиме»";

    /** Название ползунка в настройках MIUI. */
    static final String OPEN_FROM_BACKGROUND_NAME = "«Открывать новые окна, когда запущено в фоновом режиме»";
}
