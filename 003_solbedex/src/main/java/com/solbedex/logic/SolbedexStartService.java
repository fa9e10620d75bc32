/*
 * Schedules the periodic work and then ends itself. `onCreate` turns the `updateIntervalSeconds`
 * property into milliseconds. `onStartCommand` then sets a repeating `RTC_WAKEUP` alarm that
 * broadcasts to `SolbedexNotifyServiceReceiver` and stops the service. The alarm outlives the
 * service, so later runs come from `AlarmManager` rather than from this class.
 */
package com.solbedex.logic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.solbedex.service.SolbedexNotifyServiceReceiver;
import com.solbedex.utils.ReadProperties;

import java.util.Calendar;

public class SolbedexStartService extends Service {

	public AlarmManager alarmManager = null;
	public static PendingIntent alarmIntent = null;
	private static final String TAG = "SolbedexService";
	private static long updateIntervalMillis;
	
	@Override
	public void onCreate() {
		super.onCreate();            	
		// The product is computed in int, for example "300" gives 300000 ms, so the setting must
		// stay at or below 2147483 seconds. A non-numeric value makes `parseInt` throw
		// `NumberFormatException`.
		updateIntervalMillis = 1000 * Integer.parseInt(ReadProperties.readProperties(getApplicationContext(), "updateIntervalSeconds"));
	}

	@Override
	public void onDestroy() {
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		Log.i(TAG, "Starting SolbeDex service...");
		Context ctx = this;
		String dev_mode = ReadProperties.readProperties(ctx,"dev_mode");
		if(dev_mode.equals("yes")) {
			Log.i(TAG,"Dev Mode is ON");
		}
		else {
			Log.i(TAG,"Dev Mode is OFF");
		}
		
		
		alarmManager = (AlarmManager)ctx.getSystemService(ALARM_SERVICE);
		Intent intentReceiver = new Intent(ctx, SolbedexNotifyServiceReceiver.class);
		// The same target with request code 0 and `FLAG_UPDATE_CURRENT` yields an equal
		// `PendingIntent` on each start, so `AlarmManager` replaces the earlier alarm instead of
		// adding a second one.
		alarmIntent = PendingIntent.getBroadcast(ctx, 0, intentReceiver, PendingIntent.FLAG_UPDATE_CURRENT);			
		Calendar c = Calendar.getInstance();
	    c.add(Calendar.SECOND, 1);
		// First run is one second from now, then repeats every updateIntervalMillis milliseconds,
		// inexactly so the system can batch wakeups.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, 
				c.getTimeInMillis(), updateIntervalMillis, alarmIntent);
		// Once scheduling is done nothing is left for the service to do, because the alarm keeps
		// firing on its own.
		stopSelf();
		return START_STICKY;		
	}	
	
}
