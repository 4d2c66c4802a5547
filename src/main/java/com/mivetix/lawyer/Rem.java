/*
 * Schedules exact alarm-clock reminders from a JSON array of objects with t, id, title and body,
 * and posts a high-importance notification when each one fires. setAll first cancels the alarms
 * listed under "rem.ids" in preferences "d". It then schedules up to 150 future entries, shows
 * recently missed ones, and stores the new id list and the raw JSON. show appends each "id@t" it
 * displays to "rem.fired", so a later setAll with overdue set skips reminders already shown. pi
 * must build the same action and request code when scheduling and cancelling, or cancelAll cannot
 * find the alarms.
 */
package com.mivetix.lawyer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public class Rem {
  static final String CH = "rem";
  /**
   * Channels exist only from API 26, so older devices skip this; it runs before both scheduling
   * and display so the channel is there before any post.
   */
  static void channel(Context c) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel ch = new NotificationChannel(CH, "تذكير المواعيد", NotificationManager.IMPORTANCE_HIGH);
      ch.enableVibration(true);
      ch.setDescription("تذكير بالجلسات والاستئنافات");
      nm.createNotificationChannel(ch);
    }
  }
  /**
   * PendingIntent matching ignores extras, so the per-id action and request code alone identify a
   * reminder; with full false, FLAG_NO_CREATE returns an existing match or null instead of
   * creating one.
   */
  static PendingIntent pi(Context c, int id, String title, String body, long t, boolean full) {
    Intent i = new Intent(c, ReminderReceiver.class);
    i.setAction("rem." + id);
    if (full) {
      i.putExtra("id", id);
      i.putExtra("t", t);
      i.putExtra("title", title);
      i.putExtra("body", body);
    }
    int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
    if (full) flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    return PendingIntent.getBroadcast(c, id, i, flags);
  }
  /**
   * Stored ids are comma-terminated, so "3,7," splits into "3" and "7"; empty pieces and
   * unparsable entries are skipped, and both the alarm and the PendingIntent are cancelled.
   */
  static void cancelAll(Context c) {
    SharedPreferences p = c.getSharedPreferences("d", Context.MODE_PRIVATE);
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    String ids = p.getString("rem.ids", "");
    for (String s : ids.split(",")) {
      if (s.length() == 0) continue;
      try {
        int id = Integer.parseInt(s);
        PendingIntent pi = pi(c, id, "", "", 0, false);
        if (pi != null) { am.cancel(pi); pi.cancel(); }
      } catch (Exception ignored) {}
    }
    p.edit().putString("rem.ids", "").apply();
  }
  /**
   * Returns how many alarms were set; a JSON error stops the loop, but alarms set so far are still
   * recorded.
   */
  static int setAll(Context c, String json, boolean overdue) {
    SharedPreferences p = c.getSharedPreferences("d", Context.MODE_PRIVATE);
    cancelAll(c);
    channel(c);
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    StringBuilder ids = new StringBuilder();
    long now = System.currentTimeMillis();
    int set = 0;
    String fired = p.getString("rem.fired", "");
    try {
      JSONArray a = new JSONArray(json);
      // Passed as the AlarmClockInfo show intent, which opens the app from the system's alarm
      // display.
      PendingIntent showApp = PendingIntent.getActivity(c, 1, new Intent(c, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      for (int k = 0; k < a.length() && set < 150; k++) {
        JSONObject o = a.getJSONObject(k);
        long t = o.getLong("t");
        int id = o.getInt("id");
        String title = o.getString("title");
        String body = o.getString("body");
        if (t <= now) {
          // موعد فات خلال آخر 3 ساعات ولم يُعرض إشعاره بعد: يُعرض الآن
          if (overdue && t > now - 3 * AlarmManager.INTERVAL_HOUR) {
            // Surrounding commas keep ",1@5," from matching inside ",11@5,".
            String tag = "," + id + "@" + t + ",";
            if (fired.indexOf(tag) < 0) show(c, id, t, title, body);
          }
          continue;
        }
        try {
          am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, showApp), pi(c, id, title, body, t, true));
          ids.append(id).append(","); set++;
        } catch (Exception ignored) {}
      }
    } catch (Exception ignored) {}
    // Saved even when parsing failed, replacing the previous list.
    p.edit().putString("rem.ids", ids.toString()).putString("rem.list", json).apply();
    return set;
  }
  static void show(Context c, int id, long t, String title, String body) {
    channel(c);
    SharedPreferences p = c.getSharedPreferences("d", Context.MODE_PRIVATE);
    String fired = p.getString("rem.fired", "");
    // Trimming can leave a cut-off first entry, but it lacks a leading comma, so it never matches
    // a tag.
    if (fired.length() > 1500) fired = fired.substring(fired.length() - 800);
    // An empty history starts with a comma so every entry is bounded on both sides.
    p.edit().putString("rem.fired", (fired.length() == 0 ? "," : fired) + id + "@" + t + ",").apply();
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    Intent open = new Intent(c, MainActivity.class);
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pio = PendingIntent.getActivity(c, 2, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(c, CH) : new Notification.Builder(c);
    b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
      .setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
      .setAutoCancel(true).setContentIntent(pio).setWhen(System.currentTimeMillis());
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) b.setCategory(Notification.CATEGORY_REMINDER).setVisibility(Notification.VISIBILITY_PRIVATE);
    // The reminder id is the notification id, so showing the same id again replaces the earlier
    // notification.
    try { nm.notify(id, b.build()); } catch (Exception ignored) {}
  }
}
