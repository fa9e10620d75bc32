/*
 * Handles the iBeacon-detected broadcast. It cancels the service's pending activity and iBeacon
 * runnables and stores the detected beacon on the service. It then sends the beacon's UUID, major,
 * minor, RSSI, TX power and accuracy to the server through a BeaconTask. The registration id,
 * device id, API key and user tags go with them.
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

final class IBeaconDetectionReceiver extends BroadcastReceiver {

	final SolbedexNotifyService service;
	
	IBeaconDetectionReceiver(SolbedexNotifyService service){
		this.service=service;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		
			// Any other action is ignored.
			if (intent.getAction().equals("com.solbedex.ibeacon.detected")){
			
				// A beacon has been found, so the pending activity and iBeacon callbacks are
				// removed before they can fire.
				if (service.ActivityHandler!=null){
					service.ActivityHandler.removeCallbacks(service.ActivityRunnable);
				}
				
				if	(service.IBeaconHandler!=null){
					service.IBeaconHandler.removeCallbacks(service.IBeaconRunnable);
				}
	
				service.iBeacon = intent.getParcelableExtra("iBeacon");
				if (service.iBeacon != null){
					SharedPreferences settings =service.mCtx.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
					String tags = service.getUserTags();
					String api_key= ConfigReader.getStringPreference(service.mCtx,"api_key");
					// Null when no registration id has been stored yet, and then sent as null.
					String regID = settings.getString("regID", null); 
					 String deviceID = Settings.Secure.getString(service.mCtx.getContentResolver(),
		                        Settings.Secure.ANDROID_ID);
					 
					 // Only the first detection sends; once the flag is set, later detections
					 // still replace service.iBeacon but send nothing.
					 if (!service.iBeaconRequestSent){
						 Log.i("SolbedexNotifyService", "Sending iBeacon info to the Nearfield server...");
						 BeaconTask beacon = new BeaconTask(service.mCtx);
					 	 // BeaconTask receives these ten values in this order, so keep it when
					 	 // adding or removing fields.
					 	 beacon.execute(service.iBeacon.getProximityUuid(),service.iBeacon.getMajor(),service.iBeacon.getMinor(),service.iBeacon.getRssi(),
					 			 service.iBeacon.getTxPower(),service.iBeacon.getAccuracy(),
					    		 regID,
					    		 deviceID,
					    		 api_key,
					    		 tags);
					 	service.iBeaconRequestSent=true;
					 }
				}				
			}
		   } 
	  }
