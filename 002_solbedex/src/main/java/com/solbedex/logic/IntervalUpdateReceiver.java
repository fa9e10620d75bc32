/*
 * Receiver registered by SolbedexStartService that reschedules the repeating notify alarm on
 * IntervalUpdateBroadcast: it updates the service's static interval, cancels the running alarm and
 * sets the shared alarmIntent again with the new period.
 */
package com.solbedex.logic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solbedex.service.SolbedexNotifyServiceReceiver;

import java.util.Calendar;

final class IntervalUpdateReceiver extends BroadcastReceiver {

	final SolbedexStartService service;
	
	IntervalUpdateReceiver(SolbedexStartService startService) {
		super();
		service = startService;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {		
		if (intent.getAction().equals("IntervalUpdateBroadcast")) {
			Bundle extras = intent.getExtras();
			// The extra is read in seconds; a missing intervalUpdate key yields 0.
			SolbedexStartService.interval = extras.getInt("intervalUpdate");

			Context appContext = service.getApplicationContext();
			int updatedInterval = SolbedexStartService.interval;

			try {
				AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

				Intent alarmIntent = new Intent(appContext,
						SolbedexNotifyServiceReceiver.class);

				// Same target, request code 0 and flag as the service's alarmIntent, so this
				// matches it and the cancel removes the running schedule.
				PendingIntent prevPendingIntent = PendingIntent.getBroadcast(
						appContext, 0, alarmIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				// Stop the previous pending intent
				alarmManager.cancel(prevPendingIntent);

			} catch (Exception e) {
				Log.e("SolbedexStartService",
						"Error cancelling previous Alarm Manager");
			}

			Calendar cal = Calendar.getInstance();

			cal.add(Calendar.SECOND, 5);

			// Seconds become milliseconds, so 60 gives 60000; the first run comes 5 seconds from
			// now.
			int millisecondsInInterval = updatedInterval * 1000;

			service.alarmManager.setInexactRepeating(

			AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
					millisecondsInInterval, SolbedexStartService.alarmIntent);
		}

	}

}
