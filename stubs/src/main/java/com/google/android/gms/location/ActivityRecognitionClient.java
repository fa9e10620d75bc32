/*
 * Stand-in for Google Play Services' old ActivityRecognitionClient, which no registry serves.
 * Connecting succeeds when Play Services are installed and calls onConnected, otherwise
 * onConnectionFailed; an explicit disconnect calls no callback. It keeps the PendingIntents that
 * activity updates are requested for until they are removed; whoever plays the device hands the
 * activities to them (see ActivityRecognitionResult).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.LinkedHashSet;
import java.util.Set;

public class ActivityRecognitionClient {

	public static final Set<PendingIntent> UPDATES = new LinkedHashSet<PendingIntent>();

	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	private boolean connected;

	public ActivityRecognitionClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	/**
	 * Calls back before returning, unlike Play Services, which connects asynchronously.
	 */
	public void connect() {
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (code == ConnectionResult.SUCCESS) {
			connected = true;
			callbacks.onConnected(null);
		} else {
			failedListener.onConnectionFailed(new ConnectionResult(code, null));
		}
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
		UPDATES.add(callbackIntent);
	}

	public void removeActivityUpdates(PendingIntent callbackIntent) {
		UPDATES.remove(callbackIntent);
	}
}
