/*
 * Handles an activity-recognition broadcast for the shared SolbedexNotifyService. It first drops
 * the service's Play Services client, then, unless another recognition is in progress, matches the
 * reported activity against the "motion" preference. An accepted activity starts detection
 * according to the "indoor" and "outdoor" preferences: iBeacon scanning only, location updates
 * only, or both. A rejected activity shuts the service down through onDestroy. iBeacon starts are
 * limited by the service's stored latest timestamp when the "interval" preference exceeds 15.
 */
package com.solbedex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.solbedex.util.ConfigReader;
import com.solbedex.logic.SolbedexLocation;

import java.text.ParseException;
import java.util.Date;

final class ActivityRecognitionReceiver extends BroadcastReceiver {

	
	/**
	 * Service whose fields, preferences and start methods this receiver reads and drives.
	 */
	final SolbedexNotifyService service;

	ActivityRecognitionReceiver(SolbedexNotifyService service){
		this.service=service;
	}
	@Override
	public void onReceive(Context context, Intent intent) {

		/* Disconnect the current Google Play Services instance */
		if (service.mActivityRecognitionClient != null){
			// Clearing the field after disconnecting leaves the service holding no reference to a
			// closed client.
			service.mActivityRecognitionClient.disconnect();
			service.mActivityRecognitionClient =null;
		}
		
		/* Skip activity recognition if another activity recognition is pending */
		if (!service.mActivityRecognitionInProgress){

		String currentActivity = intent.getStringExtra("activityName");
		String acceptedActivity = ConfigReader.getStringPreference(service.mCtx,"motion");

		/* If no filter setup for activity recognition start walking detection */
		if (acceptedActivity.length()<5){
			Log.e("SolbedexNotifyService","Error in motion filter configuration - Setting up to 'walking' for now...");
			acceptedActivity="on_foot";
		}

		/* The accepted activity filter */
		boolean activityAccepted = currentActivity.matches(acceptedActivity.replace("walking", "on_foot")
				.replace("still", "still")
				.replace("driving", "in_vehicle")
				.replace("tilting", "tilting")
				.replace("cycling", "on_bicycle")
				.replace("running", "running"));

		if (activityAccepted){
			String indoorStatus =ConfigReader.getStringPreference(service.mCtx, "indoor");
			String outdoorStatus = ConfigReader.getStringPreference(service.mCtx, "outdoor");
			
			/* Default Indoor off */
			if (indoorStatus.length()<=0)
				indoorStatus="false";
			
			/* Default Outdoor off */
			if (outdoorStatus.length()<=0)
				outdoorStatus="false";

			/* If only Indoor detection turned on */
			if (indoorStatus.equals("true") && outdoorStatus.equals("false")){

				try {
					Date dateCurrent = new Date();
					int intervalFreq = ConfigReader.parseIntOrDefault(ConfigReader.getStringPreference(service.getApplicationContext(),"interval"),0);

					// With no stored timestamp, one is stored now; with an interval above 15, the
					// first call therefore finds almost no elapsed time and does not start
					// scanning.
					if ((service.getLatestTimestamp().getTime()<=0))
						service.storeLatestTimestamp();

					// Above 15, starts wait at least 180000 ms (three minutes) since the last
					// stored start. With interval 20 and the last start at t, a call at t+120000
					// is skipped and one at t+200000 starts. An interval of 15 or less, including
					// an unparsable value that defaults to 0, starts on every call.
					if (intervalFreq>15  ){
						/* Limit the number of requests */
						if( (service.getLatestTimestamp().getTime() > 0) && dateCurrent.getTime() - service.getLatestTimestamp().getTime() >=180000) {
							service.startIBeaconService();
							service.startIBeaconDetection();
							service.storeLatestTimestamp();
						}}else {
							service.startIBeaconService();
							service.startIBeaconDetection();
							service.storeLatestTimestamp();
						}

				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}

			/* If only Outdoor detection turn on */
			if (indoorStatus.equals("false") && outdoorStatus.equals("true")){
				try {
					SolbedexLocation mLocationHandler = new SolbedexLocation();
					mLocationHandler.startUpdates(service.mCtx, service.locationResult);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			}

			if (indoorStatus.equals("true") && outdoorStatus.equals("true")){

				/* Check if Bluetooth LE available */
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && service.checkBlueToothLEAvailability()){
					try {
						Date dateCurrent = new Date();
						int intervalFreq = ConfigReader.parseIntOrDefault(ConfigReader.getStringPreference(service.getApplicationContext(),"interval"),0);					

						if ((service.getLatestTimestamp().getTime()<=0))
							service.storeLatestTimestamp();
						
						/* Start iBeacon and outdoor detection */
						if (intervalFreq>15){
							if( (service.getLatestTimestamp().getTime() > 0) && dateCurrent.getTime() - service.getLatestTimestamp().getTime() >=180000) {
								service.startIBeaconService();
								service.startIBeaconAndOutdoorDetection();
								service.storeLatestTimestamp();
								return;
							}}else {
								service.startIBeaconService();
								service.startIBeaconAndOutdoorDetection();
								service.storeLatestTimestamp();
								return;
							}
							
							/*Pick up outdoor detection only if necessary*/
							if (intervalFreq<=15) {	return;
							}
								// Reached only when the interval exceeds 15 and the three-minute
								// wait has not passed, so location updates run instead of the
								// held-back iBeacon start.
								SolbedexLocation mLocationHandler = new SolbedexLocation();
								mLocationHandler.startUpdates(service.mCtx, service.locationResult);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ParseException e1) {
							e1.printStackTrace();
						}
						
				}else{
					try {
						SolbedexLocation mLocationHandler = new SolbedexLocation();
						mLocationHandler.startUpdates(service.mCtx, service.locationResult);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
				}
				}
				
			}else{
				service.onDestroy();
			}
		}
			
	  }
	}
