/*
 * Logs whichever broadcast arrives and, unless Userland reports held, starts TelvidexService with
 * the CHECK action.
 */
package com.telvidex.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    Log.i("TelvidexPhone", "trigger: " + intent.getAction());
    if (!new Userland(context).held()) TelvidexService.start(context, "com.telvidex.phone.action.CHECK");
  }
}
