/*
 * Plays two roles. Built with a Context, it schedules a daily repeating broadcast aimed at this
 * same class. Built by the system through the no-argument constructor, it handles each broadcast
 * in onReceive. Each receipt unlocks the next bonus ringtone in UIApplication.listOfRingtones,
 * saves the new count and refreshes MainActivity's adapter if it exists. It then posts a notice,
 * and once every bonus ringtone is unlocked it cancels the alarm.
 */
package com.lorveto;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Unlocks the bonus ringtones one a day: startAlarm sets a daily alarm whose broadcast comes back
 * here, and each one unlocks the next locked ringtone until all are unlocked.
 */
public class AlarmService extends BroadcastReceiver {

    /**
     * Set only by the one-argument constructor; startAlarm needs it, while onReceive uses its own
     * parameter.
     */
    private Context context;

    public AlarmService() {
    }

    public AlarmService(Context context) {
        this.context = context;
    }

    public void startAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first firing comes one day after the call, then every day after that.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, alarmIntent(context));
    }

    private static PendingIntent alarmIntent(Context context) {
        // Built the same way on every call, so the cancel in onReceive matches the pending intent
        // that startAlarm registered.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (UIApplication.brojac < UIApplication.MELODIES_COUNT) {
            // Bonus ringtones are the last MELODIES_COUNT entries. With 12 entries the index is 12
            // - 3 + brojac, giving 9, then 10, then 11.
            RingtoneItem item = UIApplication.listOfRingtones.get(
                    UIApplication.listOfRingtones.size() - UIApplication.MELODIES_COUNT + UIApplication.brojac);
            item.state = RingtoneItem.State.UNLOCKED;
            UIApplication.brojac++;
            // Persisted so UIApplication.onCreate rebuilds the same locked and unlocked split
            // after a restart.
            context.getSharedPreferences("izzy_ringtones", Context.MODE_PRIVATE).edit().putInt("brojac", UIApplication.brojac).apply();
            if (MainActivity.cla != null) {
                MainActivity.cla.notifyDataSetChanged();
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(context);
            // From API 26 a notification needs a channel; the same id is used on every receipt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel("bonus",
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                builder.setChannelId("bonus");
            }
            builder.setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.unlocked, item.title))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0));
            // Fixed id 1, so each new unlock notice replaces the previous one.
            notificationManager.notify(1, builder.build());
        }

        // A separate check rather than an else, so the receipt that brings brojac to 3 also
        // cancels the alarm, and any later receipt cancels again.
        if (UIApplication.brojac >= UIApplication.MELODIES_COUNT) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(context));
        }
    }
}
