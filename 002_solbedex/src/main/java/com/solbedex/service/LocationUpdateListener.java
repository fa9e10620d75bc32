/*
 * Receives location fixes and saves the latitude and longitude as strings in the SolbeDexPrefs
 * preferences. It then sends them with the accuracy, user tags, registration id and API key to the
 * server through an AlertTask. A null location is logged and dropped.
 */
package com.solbedex.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.provider.Settings;
import android.util.Log;

import com.solbedex.async.AlertTask;
import com.solbedex.util.ConfigReader;
import com.solbedex.logic.LocationCallback;

final class LocationUpdateListener extends LocationCallback {

	final SolbedexNotifyService service;
	
	LocationUpdateListener(SolbedexNotifyService service){
		this.service=service;
	}
	
	@Override
	public void onLocationReceived(Location loc, float accuracy) {
	
		if (loc!=null){
			Log.i("SolbedexNotifyService", "Sending location update to Nearfield server...");
			String longitude  = Double.toString(loc.getLongitude());
			String latitude =  Double.toString(loc.getLatitude());
			String regID=null;
			 SharedPreferences settings =service.mCtx.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
			 SharedPreferences.Editor editor = settings.edit();
			 editor.putString("longitude", longitude);
			 editor.putString("latitude", latitude);
			 // commit writes synchronously, so the saved coordinates are in preferences before the
			 // alert task starts.
			 editor.commit();
			 
			 Settings.Secure.getString(service.mCtx.getContentResolver(),
                     Settings.Secure.ANDROID_ID);
			 // regID stays null when none has been stored.
			 if  (settings.contains("regID"))
				    regID = settings.getString("regID",null);
			
			String tags = service.getUserTags();
			String api_key= ConfigReader.getStringPreference(service.mCtx,"api_key");
			 
			
			 AlertTask alert = new AlertTask(service.mCtx);
			 
			 // AlertTask receives six values in this order, and the accuracy float is boxed into
			 // the varargs.
			 alert.execute(latitude,longitude,tags,regID,accuracy,api_key);
			
		}else{
			Log.e("SolbedexNotifyService","Returned location is NULL");
		}
	}
}
