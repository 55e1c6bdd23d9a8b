/*
 * Builds the whole screen in code as one scrolling column of fields and buttons, fills the
 * practice-reminder fields from private SharedPreferences, and wires each button to a handler that
 * checks its input and reports the outcome in the status text. Practice reminders are stored as an
 * enabled flag plus hour and minute and armed through scheduleReminder. Class reminders are handed
 * to ClassReminderReceiver, and access codes and level PINs are checked by AccessCodeCrypto. Views
 * appear on screen in the order field and button are called, so column must exist before either
 * runs.
 */
package com.velvivio.academy;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvivio.shared.AccessCodeCrypto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends Activity {
  /**
   * The tests open a preferences file under the same name, so renaming it leaves stored settings
   * behind.
   */
  private static final String PREFS = "velvivio_native";
  private LinearLayout column;
  /**
   * Package-private, and the test reaches these fields directly to type input and read the status.
   */
  CheckBox practiceOn;
  EditText hour, minute, classId, classTitle, classStart, studentId, accessCode, level, levelPin;
  TextView status;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SharedPreferences store = getSharedPreferences(PREFS, MODE_PRIVATE);
    // Must be created before the first field or button call, since both append to it.
    column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    status = new TextView(this);
    status.setText("VelviVio Academy");
    column.addView(status);
    practiceOn = new CheckBox(this);
    practiceOn.setText("Daily practice reminder");
    practiceOn.setChecked(store.getBoolean("reminderEnabled", false));
    column.addView(practiceOn);
    // With nothing stored, the fields show 18 and 0.
    hour = field("Hour (0-23)", String.valueOf(store.getInt("reminderHour", 18)));
    minute = field("Minute (0-59)", String.valueOf(store.getInt("reminderMinute", 0)));
    button("Save reminder", v -> savePractice());
    classId = field("Class ID", "");
    classTitle = field("Class title", "");
    classStart = field("Start (yyyy-MM-dd HH:mm)", "");
    button("Remind me", v -> remindClass());
    button("Cancel reminder", v -> {
      // Cancels by whatever Class ID is typed now, which need not be the ID last scheduled.
      ClassReminderReceiver.cancel(this, classId.getText().toString());
      status.setText("Class reminder cancelled.");
    });
    studentId = field("Student ID", "");
    accessCode = field("Access code", "");
    button("Check code", v -> checkCode());
    level = field("Level (1-10)", "");
    levelPin = field("Level PIN", "");
    button("Check level PIN", v -> checkLevelPin());
    ScrollView scroll = new ScrollView(this);
    scroll.addView(column);
    setContentView(scroll);
    // Runs on every onCreate for API 33 and up, with request code 1.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    ClassReminderReceiver.restoreAll(this);
    // The fields were just filled from stored integers, so number returns those values here.
    if (practiceOn.isChecked()) scheduleReminder(this, number(hour), number(minute));
  }

  /**
   * Arms one alarm for the next occurrence of hour:minute; later days depend on the receiver
   * arming the next alarm. setAndAllowWhileIdle may fire while the device is idle but is not
   * exact.
   */
  static void scheduleReminder(Context context, int hour, int minute) {
    NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Creating a channel with an existing ID does not duplicate it, so calling this on every
    // schedule is allowed.
    notifications.createNotificationChannel(new NotificationChannel("velvivio_practice", "Practice reminders", NotificationManager.IMPORTANCE_DEFAULT));
    Calendar at = Calendar.getInstance();
    at.set(Calendar.HOUR_OF_DAY, hour);
    at.set(Calendar.MINUTE, minute);
    at.set(Calendar.SECOND, 0);
    at.set(Calendar.MILLISECOND, 0);
    // If the time is not later than now, it moves a day ahead: at 19:00, hour 18 gives 18:00
    // tomorrow, and a time equal to now also moves.
    if (at.getTimeInMillis() <= System.currentTimeMillis()) at.add(Calendar.DAY_OF_YEAR, 1);
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), practicePendingIntent(context));
  }

  private static PendingIntent practicePendingIntent(Context context) {
    Intent intent = new Intent(context, NotificationReceiver.class);
    // The fixed request code and equal intent make every call return a matching PendingIntent, so
    // a new alarm replaces the old one and cancel can find it.
    return PendingIntent.getBroadcast(context, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private void savePractice() {
    // Unreadable text becomes -1, which the range check rejects.
    int h = number(hour), m = number(minute);
    if (h < 0 || h > 23 || m < 0 || m > 59) {
      status.setText("Enter a time from 0:00 to 23:59. Nothing was saved.");
      return;
    }
    boolean on = practiceOn.isChecked();
    // Settings are written only after the range check passes. apply writes in the background, but
    // later reads in this process already see the new values.
    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
        .putBoolean("reminderEnabled", on)
        .putInt("reminderHour", h)
        .putInt("reminderMinute", m)
        .apply();
    if (on) scheduleReminder(this, h, m);
    else ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(practicePendingIntent(this));
    // Locale.ROOT keeps ASCII digits and %02d pads minutes, so 7 and 5 print as 7:05.
    status.setText(on ? String.format(Locale.ROOT, "Practice reminder set for %d:%02d daily.", h, m) : "Practice reminder is off.");
  }

  private void remindClass() {
    String id = classId.getText().toString();
    long start;
    try {
      // Parses in the default time zone and is lenient, so a month of 13 rolls into the next year
      // instead of failing. Trailing text after the minutes is ignored.
      start = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).parse(classStart.getText().toString().trim()).getTime();
    } catch (ParseException e) {
      status.setText("Enter the start as yyyy-MM-dd HH:mm.");
      return;
    }
    // The date is checked first, so a bad date shows its own message even when the ID is empty.
    // The ID is trimmed only for this check.
    if (id.trim().isEmpty() || start <= System.currentTimeMillis()) {
      status.setText("No reminder set: enter a class ID and a start in the future.");
      return;
    }
    ClassReminderReceiver.schedule(this, id, classTitle.getText().toString(), start);
    status.setText("Reminder set: 15 minutes before and at the start.");
  }

  private void checkCode() {
    AccessCodeCrypto.Verification v = AccessCodeCrypto.verify(accessCode.getText().toString(), studentId.getText().toString());
    // Each field of the result is shown only when ok is true; otherwise only its error is shown.
    status.setText(v.ok ? "Course " + v.courseCode + " · " + v.days + " days · Code ID " + v.codeId : v.error);
  }

  private void checkLevelPin() {
    // A non-numeric level reaches verifyLevelPin as -1. The status repeats the raw trimmed level
    // text.
    boolean open = AccessCodeCrypto.verifyLevelPin(accessCode.getText().toString(), studentId.getText().toString(), number(level), levelPin.getText().toString());
    status.setText("Level " + level.getText().toString().trim() + (open ? " opens." : " stays shut."));
  }

  private EditText field(String hint, String value) {
    EditText edit = new EditText(this);
    edit.setHint(hint);
    edit.setText(value);
    column.addView(edit);
    return edit;
  }

  private void button(String label, View.OnClickListener listener) {
    Button button = new Button(this);
    button.setText(label);
    button.setOnClickListener(listener);
    column.addView(button);
  }

  private static int number(EditText edit) {
    try {
      // Leading and trailing spaces are allowed, and a leading plus sign parses.
      return Integer.parseInt(edit.getText().toString().trim());
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
