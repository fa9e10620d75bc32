/*
 * Forwards a detected iBeacon to the server. On the beacon-detected broadcast it cancels the
 * pending activity and iBeacon timeouts and stores the beacon on the service. It then gathers the
 * registration id, Android ID, API key and user tags and starts a BeaconTask. The service's
 * iBeaconRequestSent flag means that once one task is started, later beacons are stored but not
 * sent.
 */
package com.solbedex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.solbedex.async.BeaconTask;
import com.solbedex.util.ConfigReader;

final class IBeaconReceiver extends BroadcastReceiver {
	
	final SolbedexNotifyService service;
	
	IBeaconReceiver(SolbedexNotifyService service){
		this.service = service;
	}
			
	// Send the detected iBeacon information to the SolbeDex server
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.solbedex.ibeacon.detected")) {

	        // Both timeouts are cancelled first so that their runnables cannot call
	        // service.onDestroy while the beacon is being reported.
	        if(service.ActivityHandler != null) {
	            service.ActivityHandler.removeCallbacks(service.ActivityRunnable);
	        }
	        
	        if(service.IBeaconHandler != null) {
	            service.IBeaconHandler.removeCallbacks(service.IBeaconRunnable);
	        }
			      
			String regID = null;
			String device_id = "";
			String api_key = "";
	
			service.iBeacon = intent.getParcelableExtra("iBeacon");
			if(service.iBeacon != null){
				
				//Getting OptionsBundle from SharedPreferences
				SharedPreferences prefs = service.mCtx.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);

				// Getting all user tags
				String userTags = service.getUserTags();
	
				if(prefs.contains("regID")){
					regID = prefs.getString("regID", null);
				}
	
				device_id = Settings.Secure.getString(service.mCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
	
				// Setting additional params to be sent
				api_key = ConfigReader.getStringPreference(service.mCtx, "api_key");
	
				if(!service.iBeaconRequestSent){		
					Log.i("SolbedexNotifyService", "Sending iBeacon info to the SolbeDex server...");
	
					// Init & start new Beacon Task
					BeaconTask sendBeaconDetection = new BeaconTask(service.mCtx);
					// BeaconTask receives these values by position, so the order must match what
					// it reads; regID stays null when no id is stored.
					sendBeaconDetection.execute(service.iBeacon.getProximityUuid(),
							service.iBeacon.getMajor(),
							service.iBeacon.getMinor(), 
							service.iBeacon.getRssi(), 
							service.iBeacon.getTxPower(), 
							service.iBeacon.getAccuracy(), 
							regID, 
							device_id, 
							api_key, 
							userTags);
						
					// Set only after execute, so later broadcasts still overwrite service.iBeacon
					// but start no further task.
					service.iBeaconRequestSent = true;
				}        			
				
			}
		}
	}
}
