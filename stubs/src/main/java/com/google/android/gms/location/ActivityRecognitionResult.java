/*
 * Stand-in for Google Play Services' ActivityRecognitionResult, which no registry serves. The
 * device side that senses the activity is not rebuilt: whoever plays the device builds a result
 * and puts it into the intent that the requested PendingIntent delivers (putInto).
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

/**
 * Serializable, not Parcelable as in Play Services; no time or activity list.
 */
public class ActivityRecognitionResult implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String EXTRA = "com.google.android.gms.location.ActivityRecognitionResult";

	private final DetectedActivity mostProbableActivity;

	public ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
		this.mostProbableActivity = mostProbableActivity;
	}

	public Intent putInto(Intent intent) {
		return intent.putExtra(EXTRA, this);
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA);
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA) : null;
	}

	public DetectedActivity getMostProbableActivity() {
		return mostProbableActivity;
	}
}
