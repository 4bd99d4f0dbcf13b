/*
 * Turns control broadcasts into TelvidexService actions: STOP, START and RESTART each start the
 * service with the matching action string. Two further actions work only when the debuggable check
 * passes. GOOGLE_IMPORT passes the name extra to Google.importFile, and LAB hands a script path to
 * Userland.lab on a thread of its own. Any other action is logged and otherwise ignored.
 */
package com.telvidex.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/** control of the backend by broadcast, e.g.
 *    adb shell am broadcast -n com.telvidex.phone/.ControlReceiver -a com.telvidex.phone.STOP
 *    adb shell am broadcast -n com.telvidex.phone/.ControlReceiver -a com.telvidex.phone.START
 *  GOOGLE_IMPORT and LAB are only honoured in debuggable builds */
public final class ControlReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Log.i("TelvidexPhone", "control: " + action);
    if ("com.telvidex.phone.STOP".equals(action)) TelvidexService.start(context, "com.telvidex.phone.action.STOP");
    else if ("com.telvidex.phone.START".equals(action)) {
      TelvidexService.start(context, "com.telvidex.phone.action.START");
    } else if ("com.telvidex.phone.RESTART".equals(action)) {
      TelvidexService.start(context, "com.telvidex.phone.action.RESTART");
    } else if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      if ("com.telvidex.phone.GOOGLE_IMPORT".equals(action)) {
        // String.valueOf turns a missing extra into the text "null", so importFile never receives
        // a null name.
        Google.importFile(context.getApplicationContext(), String.valueOf(intent.getStringExtra("name")));
      } else if ("com.telvidex.phone.LAB".equals(action)) {
      /* runs the named script through Userland.lab off the main thread; the name is
         checked before it reaches the shell */
        String script = String.valueOf(intent.getStringExtra("script"));
        // The path must sit directly under /tmp with no further slash; anything else is dropped
        // without a log line.
        if (script.matches("/tmp/[A-Za-z0-9._-]+")) {
          Userland userland = new Userland(context.getApplicationContext());
          new Thread(new Runnable() {
            @Override public void run() { userland.lab(script); }
          }, "telvidex-lab").start();
        }
      }
    }
  }
}
