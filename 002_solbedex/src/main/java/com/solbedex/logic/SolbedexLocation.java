package com.solbedex.logic;

import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Gets a location fix through the fused location provider and passes it to the callback given to
 * startUpdates.
 */
public class SolbedexLocation extends FragmentActivity implements
		ConnectionCallbacks,
		OnConnectionFailedListener {	

	/**
	 * Static, so it is shared by all instances; each startUpdates call replaces it.
	 */
	private static LocationRequest locationRequest = null;
	LocationCallback callback = null;
	public Context context;
	Location lastLocation = null;	
	boolean started;
	GoogleApiClient  googleApiClient;
	
	/**
	 * Cleared after the first fix or after a connection failure with no resolution; startUpdates
	 * does not create it again.
	 */
	public LocationListener locationListener = new LocationUpdateListener(this);

	/**
	 * Always returns true; when Play services are unavailable, no client is built and no updates
	 * are requested.
	 */
	public final boolean startUpdates(Context context,
			LocationCallback callback) throws InterruptedException {
		this.context = context;
		this.callback = callback;

		Log.i("SolbeDexLocation", "Initialising SolbeDex location updates...");

		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this.context);

		if (resultCode == ConnectionResult.SUCCESS) {

			googleApiClient = new GoogleApiClient.Builder(context)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API).build();

			/** Request location updates **/

			// Create the LocationRequest object
			locationRequest = LocationRequest.create();
			// Use high accuracy
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// Set the update interval to 1 second periodic updates
			locationRequest.setInterval(1000L);
			// Set the fastest update interval to 1 second periodic updates
			locationRequest.setFastestInterval(1000L);

			// Kill location updates after 10 seconds
			locationRequest.setExpirationDuration(10000L);
			// Connecting is asynchronous; updates are requested in onConnected, which needs
			// locationRequest set above.
			googleApiClient.connect();

		} else {

			Log.i("SolbeDexLocation","Google Play Service not available for the moment. Will try again soon...");
		}

		return true;
	}

	@Override
	public void onConnected(Bundle bundle) {
		lastLocation = LocationServices.FusedLocationApi
				.getLastLocation(googleApiClient);
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
				locationRequest, locationListener);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Google Play services can resolve some errors it detects.
		// If the error has a resolution, try sending an Intent to
		// start a Google Play services activity that can resolve
		// error.
		if (connectionResult.hasResolution()) {
			try {
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(this,
						9000);
			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		} else {
			Log.w("SolbeDexLocation", "No resolution is available at that time...");
			/*
			 * If no resolution is available, drop the listener; the client never connected, so
			 * no updates were requested and there are none to remove
			 */
			locationListener = null;
		}
	}

	/**
	 * Needs googleApiClient built and locationListener still set, so it must run before the
	 * listener is cleared.
	 */
	final void stopUpdates() {		
		LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient,
				locationListener);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnecting calls onConnected again, which requests updates again with the current
		// listener.
		googleApiClient.connect();
	}
	
}
