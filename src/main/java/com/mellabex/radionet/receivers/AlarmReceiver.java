/*
 * scheduleAlarm and cancelAlarm both rebuild the same broadcast PendingIntent, which is how a
 * cancel finds the alarm that a schedule set. onReceive shuts down in a fixed order: it stops
 * playback, clears the stored alarm time, and then notifies the service.
 */
package com.mellabex.radionet.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellabex.radionet.service.PlaybackController;
import com.mellabex.radionet.service.RadioNetService;

import app.config.AppSettings;
import app.config.PendingIntentBuilder;

/**
 * The sleep timer: scheduleAlarm sets a one-shot alarm that broadcasts to this receiver, and when
 * it fires playback stops and the player bar is told the time is up. The service also calls
 * onReceive with a null intent once the stored alarm time has passed.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PlaybackController.stop(context);
        // A zero alarm time stops the service's tick from firing again; the chosen interval
        // (AlarmValue) stays for the alarm-on-start setting.
        AppSettings.setAlarmTime(context, 0);
        RadioNetService.notifyTimerFired();
    }

    public void scheduleAlarm(Context context, long delayMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts in wall-clock time and wakes the device. Scheduling again replaces the
        // earlier alarm, because the PendingIntent matches. Thirty minutes is a delayMillis of
        // 1800000.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, getPendingIntent(context));
    }

    public void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(context));
    }

    private PendingIntent getPendingIntent(Context context) {
        // An explicit intent with request code 0 and FLAG_UPDATE_CURRENT; the builder's defaults
        // make it an immutable broadcast.
        return new PendingIntentBuilder().setContext(context).setIntent(new Intent(context, AlarmReceiver.class))
                .setFlags(PendingIntent.FLAG_UPDATE_CURRENT).build();
    }
}
