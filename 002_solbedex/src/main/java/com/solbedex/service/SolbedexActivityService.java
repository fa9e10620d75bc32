/*
 * Turns each activity recognition result into a label and broadcasts it. The label is taken from
 * the most probable activity's type. Results below the confidence threshold produce no broadcast.
 * Intents without a result only log a message. SolbedexNotifyService registers a receiver for this
 * broadcast action and sets up the pending intent that delivers results here.
 */
package com.solbedex.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives activity recognition results and rebroadcasts the most probable activity's name as
 * "com.solbedex.activity.detected".
 */
public class SolbedexActivityService extends IntentService {

	
	private final String logTag =  "ActivityRecognitionIntentService";
	/**
	 * Results are compared against this value, given on the same 0 to 100 scale as
	 * getConfidence().
	 */
	public static final Integer minConfidence = 50;
	
	/**
	 * Sets an identifier for the service
	 */
	public SolbedexActivityService() {
		super("ActivityRecognitionIntentService");
	}

	/**
	 * Handles incoming intents
	 *
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (ActivityRecognitionResult.hasResult(intent)) {
			// Get the update
			ActivityRecognitionResult result =
				ActivityRecognitionResult.extractResult(intent);
		
			DetectedActivity MostProbableActivity = result.getMostProbableActivity();
			
			int activityConfidence = MostProbableActivity.getConfidence();
			int activityType = MostProbableActivity.getType();
			String activityName = "unknown";
			
			// A result at confidence 50 is broadcast, while one at 49 is dropped silently.
			if (activityConfidence >= minConfidence){
				

				// Both UNKNOWN and any type not listed here are reported as "unknown".
				switch (activityType) {
					case DetectedActivity.IN_VEHICLE:
						activityName = "in_vehicle";
						break;
					case DetectedActivity.ON_BICYCLE:
						activityName = "on_bicycle";
						break;
					case DetectedActivity.ON_FOOT:
						activityName = "on_foot";
						break;
					case DetectedActivity.RUNNING:
						activityName = "running";
						break;
					case DetectedActivity.STILL:
						activityName = "still";
						break;
					case DetectedActivity.TILTING:
						activityName = "tilting";
						break;
					case DetectedActivity.UNKNOWN:
						activityName = "unknown";
						break;
					default:
						activityName = "unknown";
				}
				// The action string must match the filter SolbedexNotifyService registers for its
				// activity receiver.
				Intent intentUpdate = new Intent(
					"com.solbedex.activity.detected");
				intentUpdate.putExtra("activityName", activityName);
				sendBroadcast(intentUpdate);
			}
		} else {
			Log.i(logTag, "No activity update for the moment...");
		}
	}
}
