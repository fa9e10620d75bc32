/*
 * When it receives an "IntervalUpdateBroadcast", it stores the new interval in seconds from the
 * "intervalUpdate" extra in SolbedexStartService's static interval. It then cancels the alarm that
 * targets SolbedexNotifyServiceReceiver and sets a new inexact repeating RTC_WAKEUP alarm, using
 * the service's alarmManager and static alarmIntent, that first fires five seconds from now.
 */
package com.solbedex.logic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solbedex.service.SolbedexNotifyServiceReceiver;

import java.util.Calendar;

final class IntervalUpdateReceiver extends BroadcastReceiver {
	final SolbedexStartService service;

    IntervalUpdateReceiver(SolbedexStartService startService) {
		
    	this.service = startService;
	}

	@Override
    public final void onReceive(final Context context, final Intent intent) {
		
   		String action = intent.getAction();
   		
   		if(action.equals("IntervalUpdateBroadcast")) {
   			// Bundle.getInt returns 0 when the extra is absent, and that 0 then becomes the repeat
   			// period below.
   			SolbedexStartService.interval = intent.getExtras().getInt("intervalUpdate");
   			Log.i("SolbedexStartService", "Interval has changed, updating now to:  " + SolbedexStartService.interval + " seconds");

   			/* Cancel the previous alarm and reschedule it with the new interval */
   			Context appContext = service.getApplicationContext();
   			int interval = SolbedexStartService.interval;

   			try {
   				AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
   				// The cancel matches any pending alarm whose broadcast PendingIntent has the same
   				// target class and request code 0, so a freshly built intent is enough to find it.
   				alarmManager.cancel(PendingIntent.getBroadcast(appContext, 0,
   						new Intent(appContext, SolbedexNotifyServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
   			} catch (Exception e) {
   				Log.e("SolbedexStartService", "Error cancelling previous Alarm Manager");
   			}

   			Calendar calendar = Calendar.getInstance();
   			calendar.add(Calendar.SECOND, 5);
   			// The interval is converted from seconds to milliseconds, so an interval of 300 gives
   			// a repeat period of 300000 ms.
   			service.alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
   					interval * 1000, SolbedexStartService.alarmIntent);
   		}
   		
    }
	
}
