/*
 * Cancels the repeating wake-up alarm. AlarmReceiver.cancelAlarm rebuilds the alarm's broadcast
 * intent to find the matching pending intent, then cancels both the alarm and that intent.
 */
package com.draletro.beauty.booter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Boot receiver; its alarm receiver is the app's repeating wake-up, cancelled when the core stops.
 */
public class BooterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

        public static void cancelAlarm(Context context) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // With FLAG_NO_CREATE this returns null instead of creating an intent when no matching
            // alarm was set, so nothing is cancelled in that case.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (alarmManager != null && pending != null) {
                alarmManager.cancel(pending);
                pending.cancel();
            }
        }
    }
}
