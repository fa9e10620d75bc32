/*
 * Stand-in for Google Play Services' activity recognition API, which no registry serves. Sensing
 * the activity and delivering it to the requested PendingIntent is the device's part, which is not
 * rebuilt: whoever plays the device hands the result in (see ActivityRecognitionResult).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognitionApi {

	ActivityRecognitionApi() {
	}

	/**
	 * Does nothing, unlike Play Services, which starts delivering updates.
	 */
	public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
	}

	public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
	}
}
