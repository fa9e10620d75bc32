/*
 * Runs one redeem request per start. It reads the saved registration ID from the "SolbeDexPrefs"
 * preferences and hands it, along with the intent's STOREID extra, to a RedeemTask. It then stops
 * itself and asks not to be restarted.
 */
package com.solbedex.nfc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.solbedex.async.RedeemTask;

public class NFCTagService extends Service {

	private final String logTag = "** NFCTagService - GeoDeals **";
	Context appContext = null;
	
	private final String regIdKey = "regID";
	

	public void onCreate() {
		super.onCreate();
		// The application context is used for preferences and the task, so neither holds on to the
		// service instance.
		appContext = this.getApplicationContext();
		Log.d(logTag, "Creating NFC Activity");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String regId = null;
		Bundle extras = intent.getExtras();
		
		// Retrieve registration ID from storage
		SharedPreferences prefs = appContext.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
		// If the key is absent, regId stays null and null is passed to the task.
		if (prefs.contains(regIdKey))
			regId = prefs.getString(regIdKey, null);

		new RedeemTask(appContext).execute(regId, extras.getString("STOREID"));
		// stopSelf(startId) stops the service only if no newer start request has arrived since
		// this one.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
