package com.solbedex.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/*
 * The SolbedexActivityService is an IntentService that listen to activity transitions changes. 
 * As soon as an activity is identified by GMS with enough confidence percentage, it will notify the SolbedexNotify Service through a broadcast.
 */
public class SolbedexActivityService extends IntentService {

	/**
	 * A manifest-declared IntentService needs a public no-argument constructor. The name labels
	 * its worker thread.
	 */
	public SolbedexActivityService() {
		
		super("SolbedexActivityService");
	}

	private final String activityTag = "SolbedexActivityService";
	
	/**
	 * The check is inclusive: confidence 50 broadcasts, 49 does not.
	 */
	public static final Integer confidenceThreshold = 50;
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		String activityName;
		
		/*
		 * Check if intent contains an ActivityRecognitionResult
		 */
		if (ActivityRecognitionResult.hasResult(intent)) {
			
			/* If yes, start extracting activity result */
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			DetectedActivity mostProbableActivity = result.getMostProbableActivity();
			
			int confidence = mostProbableActivity.getConfidence();
			int activityType = mostProbableActivity.getType();
			
			// Any type not listed here is reported as "unknown", the same as
			// DetectedActivity.UNKNOWN.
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
				break;
			}
			
			/*
			 * Check if the confidence is higher than confidenceThreshold
			 * If yes, broadcast an update intent
			 */
			
			if (confidence >= confidenceThreshold) {
				
				// This action matches the filter that
				// SolbedexNotifyService.startActivityRecognition registers for
				// onSolbedexActivityReceiver.
				Intent intentBroadcast = new Intent("com.solbedex.activity.detected");
				intentBroadcast.putExtra("activityName", activityName);
				sendBroadcast(intentBroadcast); 
				
			}
			
		} else {
			
			// Intents without a recognition result are ignored and nothing is broadcast.
			Log.i(activityTag, "No activity update for the moment...");
			return;
			
		}

	}

}
