/*
 * Receives the alarm broadcasts built by Rem.pi and hands their extras to Rem.show; missing extras
 * become id 0 and time 0.
 */
package com.mivetix.lawyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context c, Intent i) {
    Rem.show(c, i.getIntExtra("id", 0), i.getLongExtra("t", 0), i.getStringExtra("title"), i.getStringExtra("body"));
  }
}
