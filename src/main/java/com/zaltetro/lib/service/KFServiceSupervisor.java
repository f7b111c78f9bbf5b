/*
 * A sticky Android service that prepares a repeating wake-up alarm whose broadcast carries the
 * login-alarm action. onCreate stores the alarm manager and the pending broadcast in static
 * fields. startKeepAlives schedules that broadcast and stopKeepAlives cancels it, so both depend
 * on onCreate having run first.
 */
package com.zaltetro.lib.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zaltetro.lib.receivers.KFAlarmReceiver;

/**
 * Supervise the services, for example fire the login alarm every 60s. 
 */
public class KFServiceSupervisor extends Service {
	
    private static AlarmManager sAlarmManager;
    private static PendingIntent sAlarmIntent;

    private static Context sContext;

    @Override
    public void onCreate() {
    	super.onCreate();

    	sContext = this;
    	sAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    	Intent intentToFire = new Intent(KFAlarmReceiver.ACTION_LOGIN_ALARM);
    	// Request code 0 with FLAG_UPDATE_CURRENT makes each creation resolve to the same pending
    	// broadcast, so cancel matches the alarm that was scheduled.
    	sAlarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	// START_STICKY asks the system to recreate the service if its process is killed.
    	return START_STICKY;
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }

    private void startKeepAlives() {
        long timeToStart = System.currentTimeMillis();
        // 1000 × 60 = 60000 ms between firings.
        long timeInterval = 1000 * 60; // 1minute
        // RTC_WAKEUP wakes the device for each firing, and a start time of "now" makes the first
        // broadcast fire immediately.
        sAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeToStart, timeInterval, sAlarmIntent);
    }

    private void stopKeepAlives() {
        sAlarmManager.cancel(sAlarmIntent);
    }
}
