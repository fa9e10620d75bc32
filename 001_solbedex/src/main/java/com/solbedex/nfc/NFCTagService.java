package com.solbedex.nfc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.solbedex.async.RedeemTask;

/*
 * The NFCTagService passes the registered device id and the store id read from an NFC tag
 * to an async task which processes the request.
 */

public class NFCTagService extends Service {

	private final String serviceTag = "** NFCTagService - GeoDeals **";
	Context mCtx = null;
	
	private final String SETTING_REG_ID = "regID";
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		mCtx = getApplicationContext();
		Log.d(serviceTag, "Creating NFC Activity");
		
	}
    
	/**
	 * Forwards the registration id and STOREID to RedeemTask. Either may be null. The intent is
	 * read without a null check.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String mRegId = null;
		
		/* Retrieve Bundle of parameters sent by Activity */
		Bundle extras = intent.getExtras();
		
		/* Get registered device ID */
		SharedPreferences settings = mCtx.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
		
		// mRegId stays null when no registration id was ever stored.
		if (settings.contains(SETTING_REG_ID)) 
			mRegId = settings.getString(SETTING_REG_ID, null);
		
		/* Call Async task which processes the request. */
		new RedeemTask(mCtx).execute(mRegId, extras.getString("STOREID"));
		
		// The system does not restart the service after killing it, so no restart delivers a null
		// intent here.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

}
