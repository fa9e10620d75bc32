/*
 * Receives the result of a location request and clears the service's activity-recognition guard.
 * It saves the coordinates as strings in SolbeDexPrefs and sends them to the server through an
 * AlertTask, together with the user tags, registration id, accuracy and API key.
 */
package com.solbedex.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.provider.Settings;
import android.util.Log;

import com.solbedex.async.AlertTask;
import com.solbedex.logic.LocationCallback;
import com.solbedex.util.ConfigReader;

final class LocationUpdateCallback extends LocationCallback {
	
	final SolbedexNotifyService service;
	
	LocationUpdateCallback(SolbedexNotifyService service){
		this.service = service;
	}
	
	//Callback Methods
	@Override
	public final void onLocationReceived(Location location,float accuracy) {
		// The guard is cleared before the null check, so a failed fix still lets the next activity
		// broadcast start a new request.
		service.mActivityRecognitionInProgress = false;
		if(location!=null) {
			Log.i("SolbedexNotifyService", "Sending location update to SolbeDex server...");
			
			String regID = null;
			String latitude = Double.toString(location.getLatitude());
			String longitude = Double.toString(location.getLongitude());
	
			// Save latitude & longitude for later use in API call
			SharedPreferences settings = service.mCtx.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("longitude", longitude);
			editor.putString("latitude", latitude);
			// commit writes synchronously, so the saved coordinates are in place before AlertTask
			// starts.
			editor.commit();
	
			// Getting all user tags and append to the URL query
			String userTags = service.getUserTags();
	
			//Getting OptionsBundle from SharedPreferences
			SharedPreferences prefs = service.mCtx.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
			String deviceId = Settings.Secure.getString(service.mCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
	
			if(prefs.contains("regID")){
				regID = prefs.getString("regID", null);
			}
	
			// Setting additional params to be sent
			String api_key = ConfigReader.getStringPreference(service.mCtx, "api_key");
			
			// AlertTask takes its arguments by position; accuracy goes in as a boxed Float
			// alongside the strings.
			new AlertTask(service.mCtx)
			.execute(latitude,longitude,userTags,regID,accuracy,api_key);
		}			
		else{
			Log.e("SolbedexNotifyService", "Returned location is NULL");
		}
	}
}
