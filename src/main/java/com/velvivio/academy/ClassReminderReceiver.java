/*
 * Schedules, restores, cancels and shows class reminder notifications. schedule stores each class
 * as JSON in private preferences and sets up to two wake-up alarms aimed back at this receiver:
 * one fifteen minutes before the start and one at the start. onReceive turns the alarm's extras
 * into a notification that opens MainActivity. cancel removes both alarms and the stored entry,
 * and restoreAll rebuilds alarms from the stored entries. A class's alarms are told apart by a
 * request code and action derived from its id and a phase index, 0 for before and 1 for start.
 */
package com.velvivio.academy;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class ClassReminderReceiver extends BroadcastReceiver {
  private static final String PREFS = "velvivio_student_class_reminders";
  private static final String KEY_PREFIX = "class_";
  private static final String CHANNEL_ID = "velvivio_student_classes";
  private static final long FIFTEEN_MINUTES = 15L * 60L * 1000L;

  @Override public void onReceive(Context context, Intent intent) {
    // The channel is created on each delivery so it exists before notify; creating one that
    // already exists keeps the user's settings for it.
    ensureChannel(context);

    String title = intent.getStringExtra("title");
    String phase = intent.getStringExtra("phase");
    long startMillis = intent.getLongExtra("startMillis", 0);

    String timeText = "";
    if (startMillis > 0) {
      timeText = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(startMillis));
    }

    String message;
    // Any phase other than "start", including a missing one, gets the fifteen-minute wording.
    if ("start".equals(phase)) {
      message = "Class starts now: " + safe(title);
    } else {
      message = "In 15 minutes: " + safe(title) + (timeText.isEmpty() ? "" : " · " + timeText);
    }

    Intent open = new Intent(context, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pending = PendingIntent.getActivity(
        context,
        intent.getIntExtra("requestCode", 0),
        open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("VelviVio Class Reminder")
        .setContentText(message)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(pending);

    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The id equals the alarm's request code, so the before and start reminders of one class show
    // separately, while a repeat of the same class and phase replaces its earlier notification.
    if (manager != null) manager.notify(intent.getIntExtra("notificationId", 1), builder.build());
  }

  /**
   * Classes with a blank id or a start not in the future are ignored. The entry is saved first so
   * restoreAll can rebuild it. A class starting in under fifteen minutes gets only the start
   * alarm, because scheduleOne drops trigger times already past.
   */
  static void schedule(Context context, String classId, String title, long startMillis) {
    if (classId == null || classId.trim().isEmpty()) return;
    if (startMillis <= System.currentTimeMillis()) return;
    remember(context, classId, title, startMillis);
    scheduleOne(context, classId, title, startMillis - FIFTEEN_MINUTES, startMillis, "before", 0);
    scheduleOne(context, classId, title, startMillis, startMillis, "start", 1);
  }

  /**
   * FLAG_NO_CREATE only looks up the existing PendingIntents, and a null result means none is
   * pending. PendingIntent matching ignores extras, so the empty title and zero start still find
   * the alarms that schedule set.
   */
  static void cancel(Context context, String classId) {
    if (classId == null || classId.trim().isEmpty()) return;
    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (manager != null) {
      for (int i = 0; i < 2; i++) {
        PendingIntent pending = reminderPendingIntent(context, classId, "", 0, i == 0 ? "before" : "start", i, PendingIntent.FLAG_NO_CREATE);
        if (pending != null) manager.cancel(pending);
      }
    }
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .remove(KEY_PREFIX + classId)
        .apply();
  }

  /**
   * Reschedules each stored class still in the future and deletes entries that have started or
   * fail to parse; each schedule call also rewrites its entry through remember.
   */
  static void restoreAll(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long now = System.currentTimeMillis();
    for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
      if (!entry.getKey().startsWith(KEY_PREFIX) || !(entry.getValue() instanceof String)) continue;
      try {
        JSONObject obj = new JSONObject((String) entry.getValue());
        String classId = obj.optString("id");
        String title = obj.optString("title");
        long startMillis = obj.optLong("startMillis");
        if (startMillis > now) schedule(context, classId, title, startMillis);
        else prefs.edit().remove(entry.getKey()).apply();
      } catch (Exception ignored) {
        prefs.edit().remove(entry.getKey()).apply();
      }
    }
  }

  /**
   * On Android 12 and later without exact-alarm permission, and whenever exact scheduling throws
   * SecurityException, this falls back to an inexact alarm that still fires while idle. An equal
   * PendingIntent replaces the earlier alarm.
   */
  private static void scheduleOne(Context context, String classId, String title, long triggerAt, long startMillis, String phase, int index) {
    if (triggerAt <= System.currentTimeMillis()) return;
    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (manager == null) return;
    PendingIntent pending = reminderPendingIntent(context, classId, title, startMillis, phase, index, PendingIntent.FLAG_UPDATE_CURRENT);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
      } else {
        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
      }
    } catch (SecurityException ignored) {
      manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
    }
  }

  /**
   * The action carries the class id and index, so intents for different classes stay distinct even
   * if their request codes collide.
   */
  private static PendingIntent reminderPendingIntent(Context context, String classId, String title, long startMillis, String phase, int index, int updateFlag) {
    int requestCode = stableCode(classId, index);
    Intent intent = new Intent(context, ClassReminderReceiver.class);
    intent.setAction("com.velvivio.academy.admin.CLASS_REMINDER." + classId + "." + index);
    intent.putExtra("title", title);
    intent.putExtra("phase", phase);
    intent.putExtra("startMillis", startMillis);
    intent.putExtra("requestCode", requestCode);
    intent.putExtra("notificationId", requestCode);
    return PendingIntent.getBroadcast(context, requestCode, intent, updateFlag | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Math.abs(Integer.MIN_VALUE) stays negative, so that one hash becomes 1; any other hash h gives
   * |h|, so -42 gives 42.
   */
  private static int stableCode(String classId, int index) {
    int hash = (classId + "#" + index).hashCode();
    if (hash == Integer.MIN_VALUE) return 1;
    return Math.abs(hash);
  }

  /**
   * A null title is stored as "Class". If building or saving the JSON throws, the error is
   * swallowed: the alarms are still set, but restoreAll has nothing to rebuild.
   */
  private static void remember(Context context, String classId, String title, long startMillis) {
    try {
      JSONObject obj = new JSONObject();
      obj.put("id", classId);
      obj.put("title", title == null ? "Class" : title);
      obj.put("startMillis", startMillis);
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit()
          .putString(KEY_PREFIX + classId, obj.toString())
          .apply();
    } catch (Exception ignored) {}
  }

  private static void ensureChannel(Context context) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Class reminders", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("VelviVio student class reminders");
    manager.createNotificationChannel(channel);
  }

  private static String safe(String value) {
    return value == null || value.trim().isEmpty() ? "Scheduled class" : value.trim();
  }
}
