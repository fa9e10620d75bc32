/*
 * Stand-in for Google Play Services' old ActivityRecognitionClient, which no registry serves.
 * Connecting succeeds when Play Services are installed and calls onConnected, otherwise
 * onConnectionFailed; an explicit disconnect calls no callback. Activities are handed in as for
 * the new client (ActivityRecognitionApi).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class ActivityRecognitionClient {

	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;

	public ActivityRecognitionClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	public void connect() {
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (code == ConnectionResult.SUCCESS) {
			callbacks.onConnected(null);
		} else {
			failedListener.onConnectionFailed(new ConnectionResult(code, null));
		}
	}

	public void disconnect() {
	}

	public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
	}

	public void removeActivityUpdates(PendingIntent callbackIntent) {
	}
}
