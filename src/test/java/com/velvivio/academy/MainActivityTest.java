/*
 * Runs MainActivity and the reminder receivers under Robolectric and checks the results through
 * the shadow AlarmManager, the shadow NotificationManager and the two preference files. Tests seed
 * preferences before starting the activity, press buttons by label, and fire alarms by hand to see
 * what gets posted and re-armed. AccessCodeCrypto is only checked through the text the activity
 * shows.
 */
package com.velvivio.academy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Robolectric gives each test a fresh application, so preferences and scheduled alarms start
 * empty.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final long HOUR = 60L * 60L * 1000L;
  private final Context context = RuntimeEnvironment.getApplication();
  private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
  private final SharedPreferences practice = context.getSharedPreferences("velvivio_native", Context.MODE_PRIVATE);
  /**
   * Class reminders are stored here under the key class_ plus the class ID, holding JSON with id,
   * title and startMillis.
   */
  private final SharedPreferences classes = context.getSharedPreferences("velvivio_student_class_reminders", Context.MODE_PRIVATE);

  private static MainActivity start() {
    // setup runs the activity through create, start and resume, so onCreate's restore and practice
    // re-arm happen here.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static void click(MainActivity activity, String label) {
    // Every button sits in the same column as status, so its parent is searched. The first button
    // whose text equals the label is clicked.
    ViewGroup column = (ViewGroup) activity.status.getParent();
    for (int i = 0; i < column.getChildCount(); i++) {
      View view = column.getChildAt(i);
      if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
        view.performClick();
        return;
      }
    }
    fail("No button " + label);
  }

  private List<Notification> fireAll() {
    // The list is copied first because a fired alarm can arm a new one and change the scheduled
    // list.
    for (ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) alarms.fireAlarm(alarm);
    // Running the main looper delivers the broadcasts so the receivers post their notifications.
    shadowOf(Looper.getMainLooper()).idle();
    // Returns every notification posted so far, not only those from this call.
    return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  @Test public void startReArmsFutureClassRemindersAndDropsPastOrUnreadableOnes() {
    long future = System.currentTimeMillis() + HOUR;
    classes.edit()
        .putString("class_A", "{\"id\":\"A\",\"title\":\"Piano\",\"startMillis\":" + future + "}")
        .putString("class_B", "{\"id\":\"B\",\"title\":\"Old\",\"startMillis\":1000}")
        .putString("class_C", "not json")
        .commit();
    practice.edit().putBoolean("reminderEnabled", true).commit();
    start();
    // Three alarms: class A starts an hour ahead, so both its 15-minute warning and its start
    // alarm are armed, plus the enabled practice alarm. B is in the past and C is not JSON, so
    // both are removed.
    assertEquals(3, alarms.getScheduledAlarms().size());
    assertTrue(classes.contains("class_A"));
    assertFalse(classes.contains("class_B"));
    assertFalse(classes.contains("class_C"));
  }

  @Test public void savingPracticeReminderWritesPreferencesAndArmsOrRemovesAlarm() {
    MainActivity activity = start();
    activity.practiceOn.setChecked(true);
    activity.hour.setText("7");
    activity.minute.setText("30");
    click(activity, "Save reminder");
    assertTrue(practice.getBoolean("reminderEnabled", false));
    assertEquals(7, practice.getInt("reminderHour", -1));
    assertEquals(30, practice.getInt("reminderMinute", -1));
    // Practice was off at start and no classes were stored, so this save armed the only alarm.
    long at = alarms.getScheduledAlarms().get(0).triggerAtTime;
    Calendar when = Calendar.getInstance();
    when.setTimeInMillis(at);
    assertEquals(7, when.get(Calendar.HOUR_OF_DAY));
    assertEquals(30, when.get(Calendar.MINUTE));
    // The next 07:30 is always later than now and at most one day away.
    assertTrue(at > System.currentTimeMillis() && at <= System.currentTimeMillis() + 24 * HOUR);

    // Minute 60 is out of range, so the stored 30 and the armed alarm stay as they were.
    activity.minute.setText("60");
    click(activity, "Save reminder");
    assertEquals("Enter a time from 0:00 to 23:59. Nothing was saved.", activity.status.getText().toString());
    assertEquals(30, practice.getInt("reminderMinute", -1));

    activity.practiceOn.setChecked(false);
    activity.minute.setText("30");
    click(activity, "Save reminder");
    assertFalse(practice.getBoolean("reminderEnabled", true));
    // A save with the box unchecked and a valid time cancels the practice alarm.
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test public void remindMeSetsBothAlarmsAndCancelRemovesThem() {
    MainActivity activity = start();
    // Rounds down to a whole minute because the start field holds no seconds, so formatting and
    // parsing give back exactly startAt.
    long startAt = (System.currentTimeMillis() / 60000L) * 60000L + 2 * HOUR;
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
    activity.classId.setText("GUITAR-1");
    activity.classTitle.setText("Guitar");
    activity.classStart.setText(format.format(new Date(startAt)));
    click(activity, "Remind me");
    List<ScheduledAlarm> set = alarms.getScheduledAlarms();
    assertEquals(2, set.size());
    // HOUR / 4 is 15 minutes, the warning alarm's lead time.
    assertEquals(startAt - HOUR / 4, Math.min(set.get(0).triggerAtTime, set.get(1).triggerAtTime));
    assertEquals(startAt, Math.max(set.get(0).triggerAtTime, set.get(1).triggerAtTime));

    click(activity, "Cancel reminder");
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertFalse(classes.contains("class_GUITAR-1"));

    // The class ID from before is still filled in, so only the past start causes the refusal.
    activity.classStart.setText("2020-01-01 10:00");
    click(activity, "Remind me");
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertEquals("No reminder set: enter a class ID and a start in the future.", activity.status.getText().toString());
  }

  @Test public void classReminderAlarmsPostBeforeAndStartNotificationsThatOpenTheApp() {
    // One hour ahead keeps both the warning and the start alarm in the future.
    long startAt = System.currentTimeMillis() + HOUR;
    ClassReminderReceiver.schedule(context, "PIANO-2", "Piano", startAt);
    List<String> texts = new ArrayList<>();
    for (Notification posted : fireAll()) {
      assertEquals("velvivio_student_classes", posted.getChannelId());
      // Tapping either notification opens MainActivity.
      assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
      texts.add(posted.extras.getString(Notification.EXTRA_TEXT));
    }
    // Uses the default locale's short time style, which the warning text is expected to match.
    String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(startAt));
    assertEquals(2, texts.size());
    assertTrue(texts.contains("In 15 minutes: Piano · " + time));
    assertTrue(texts.contains("Class starts now: Piano"));
  }

  @Test public void practiceAlarmPostsNotificationAndReArmsOnlyWhileEnabled() {
    // Only the hour is stored, so the re-armed alarm uses the default minute.
    practice.edit().putBoolean("reminderEnabled", true).putInt("reminderHour", 9).commit();
    MainActivity.scheduleReminder(context, 9, 0);
    Notification posted = fireAll().get(0);
    assertEquals("A little music today?", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("velvivio_practice", posted.getChannelId());
    // Firing the alarm while practice is enabled arms exactly one new alarm in the future.
    assertEquals(1, alarms.getScheduledAlarms().size());
    assertTrue(alarms.getScheduledAlarms().get(0).triggerAtTime > System.currentTimeMillis());

    practice.edit().putBoolean("reminderEnabled", false).commit();
    // This fires the alarm armed above; with practice disabled, nothing is armed again.
    fireAll();
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test public void accessCodeAndLevelPinChecksShowTheirResults() {
    MainActivity activity = start();
    activity.studentId.setText("S-1");
    // A code starting with DCS1. fails the format check, so the level PIN check also keeps the
    // level shut.
    activity.accessCode.setText("DCS1.abc.def");
    click(activity, "Check code");
    assertEquals("Secure level-protected code format is not recognised.", activity.status.getText().toString());
    activity.level.setText("3");
    activity.levelPin.setText("12345678");
    click(activity, "Check level PIN");
    assertEquals("Level 3 stays shut.", activity.status.getText().toString());
  }
}
