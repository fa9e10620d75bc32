/*
 * Stand-in for Google Play Services' activity recognition API, which no registry serves. It keeps
 * the PendingIntents that updates were requested for; sensing the activity is the device's part,
 * which is not rebuilt (see ActivityRecognitionResult).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashSet;
import java.util.Set;

public class ActivityRecognitionApi {

	static final Set<PendingIntent> REQUESTS = new LinkedHashSet<PendingIntent>();

	ActivityRecognitionApi() {
	}

	public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
		REQUESTS.add(callbackIntent);
	}

	public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
		REQUESTS.remove(callbackIntent);
	}
}
