/*
 * Handles the practice reminder alarm. While reminders stay enabled in the velvivio_native
 * preferences, it first re-arms the next one through MainActivity.scheduleReminder, using 18:00
 * when no hour or minute is stored. It then posts a notification on the velvivio_practice channel
 * that opens MainActivity.
 */
package com.velvivio.academy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences store = context.getSharedPreferences("velvivio_native", Context.MODE_PRIVATE);
        if (store.getBoolean("reminderEnabled", false)) {
            MainActivity.scheduleReminder(context, store.getInt("reminderHour", 18), store.getInt("reminderMinute", 0));
        }
        Intent openIntent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 102, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, "velvivio_practice");
        builder.setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("A little music today?")
            .setContentText("Your VelviVio practice studio is ready.")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 201 makes each practice reminder replace the previous one instead of
        // stacking.
        manager.notify(201, builder.build());
    }
}
