/*
 * Robolectric tests that drive MainActivity through its own views: they type a JSON list into the
 * text field, click the save button, then check the alarms, toasts, notifications and "d"
 * preferences that result. The fields share one application context, its preferences and
 * notification manager, and a single "now". saveAndFire chains saving, firing the first alarm and
 * idling the main looper, so receiver work is done before any assertion reads its output.
 */
package com.mivetix.lawyer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  Context c = RuntimeEnvironment.getApplication();
  SharedPreferences p = c.getSharedPreferences("d", Context.MODE_PRIVATE);
  NotificationManager nm = c.getSystemService(NotificationManager.class);
  /**
   * Captured when the test object is built, before open(), so "now + offset" entries land in the
   * future and "now - offset" entries in the past when the activity reads them.
   */
  long now = System.currentTimeMillis();

  MainActivity open() { return Robolectric.setupActivity(MainActivity.class); }
  /**
   * For example, rem(7, 1000) yields {"t":1000,"id":7,"title":"T7","body":"B7"}, so title and body
   * can be checked from the id alone.
   */
  static String rem(int id, long t) { return "{\"t\":" + t + ",\"id\":" + id + ",\"title\":\"T" + id + "\",\"body\":\"B" + id + "\"}"; }
  static void save(MainActivity a, String text) {
    // Child 0 of the content root is the layout built in onCreate, and its children must stay in
    // that order: the text field first, the button second.
    ViewGroup l = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    ((EditText) l.getChildAt(0)).setText(text);
    l.getChildAt(1).performClick();
  }
  List<ScheduledAlarm> alarms() { return shadowOf(c.getSystemService(AlarmManager.class)).getScheduledAlarms(); }
  PendingIntent saveAndFire() {
    save(open(), "[" + rem(7, now + 60000) + "]");
    // Sending the operation intent stands in for the alarm going off. Checked exceptions are
    // wrapped so callers need no throws clause.
    try { alarms().get(0).operation.send(); } catch (Exception e) { throw new RuntimeException(e); }
    // Runs the queued broadcast so the notification and the "rem.fired" entry exist on return.
    ShadowLooper.idleMainLooper();
    return alarms().get(0).showIntent;
  }
  static void assertOpensMain(PendingIntent pi) {
    Intent i = shadowOf(pi).getSavedIntent();
    assertTrue(shadowOf(pi).isActivityIntent());
    assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
  }

  @Test public void saveSetsFutureAlarmsAndReplacesTheOldOnes() {
    MainActivity a = open();
    // The third entry is a minute in the past. Only two alarms are expected, and "rem.ids" lists
    // just those two ids, while "rem.list" keeps the full saved text.
    String list = "[" + rem(1, now + 3600000) + "," + rem(2, now + 7200000) + "," + rem(3, now - 60000) + "]";
    save(a, list);
    assertEquals("تم ضبط 2 تذكير", ShadowToast.getTextOfLatestToast());
    assertEquals(2, alarms().size());
    assertEquals(now + 3600000, alarms().get(0).triggerAtTime);
    assertEquals(now + 7200000, alarms().get(1).triggerAtTime);
    assertEquals("1,2,", p.getString("rem.ids", null));
    assertEquals(list, p.getString("rem.list", null));
    // Saving again replaces the earlier alarms: one remains, not three.
    save(a, "[" + rem(4, now + 60000) + "]");
    assertEquals(1, alarms().size());
    save(a, "");
    assertEquals("تم ضبط 0 تذكير", ShadowToast.getTextOfLatestToast());
    assertEquals(0, alarms().size());
    assertEquals("", p.getString("rem.list", null));
  }

  @Test public void openingShowsRemindersMissedInThreeHoursOnce() {
    long t = now - 3600000;
    // One entry is an hour old, inside the three-hour window. The other is five hours old, so only
    // id 1 should be posted.
    p.edit().putString("rem.list", "[" + rem(1, t) + "," + rem(2, now - 5 * 3600000) + "]").commit();
    Intent l = c.getPackageManager().getLaunchIntentForPackage("com.mivetix.lawyer");
    assertEquals(MainActivity.class.getName(), l.getComponent().getClassName());
    MainActivity a = open();
    assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    assertEquals(1, shadowOf(nm).size());
    assertNotNull(shadowOf(nm).getNotification(1));
    assertEquals(",1@" + t + ",", p.getString("rem.fired", null));
    // Reopening after clearing must post nothing, because "rem.fired" already marks id 1 at that
    // time.
    nm.cancelAll();
    open();
    assertEquals(0, shadowOf(nm).size());
  }

  @Test public void firedAlarmReachesReceiverAndPostsReminder() {
    saveAndFire();
    Notification n = shadowOf(nm).getNotification(7);
    assertEquals("T7", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("B7", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("rem", n.getChannelId());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("rem").getImportance());
    assertEquals(",7@" + (now + 60000) + ",", p.getString("rem.fired", null));
  }

  @Test public void notificationAndAlarmDisplayOpenMainActivity() {
    PendingIntent show = saveAndFire();
    assertOpensMain(shadowOf(nm).getNotification(7).contentIntent);
    assertOpensMain(show);
  }

  @Test public void atMost150AlarmsAreSet() {
    StringBuilder b = new StringBuilder("[");
    // Two hundred entries with distinct future times exceed the limit of 150.
    for (int k = 0; k < 200; k++) b.append(k == 0 ? "" : ",").append(rem(k, now + 60000 + k));
    save(open(), b.append("]").toString());
    assertEquals(150, alarms().size());
    assertEquals("تم ضبط 150 تذكير", ShadowToast.getTextOfLatestToast());
  }

  @Test public void shownIdIsNotTakenForALongerOne() {
    long t = now - 60000;
    // The stored mark ",11@t," contains the text "1@t,", so a match must include the leading comma
    // for id 1 to still be notified.
    p.edit().putString("rem.fired", ",11@" + t + ",").putString("rem.list", "[" + rem(1, t) + "]").commit();
    open();
    assertNotNull(shadowOf(nm).getNotification(1));
  }
}
