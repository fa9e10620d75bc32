package com.solbedex.logic;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

public class SolbedexLocation extends FragmentActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	boolean locationRequested;
	ArrayList<Location> locations = new ArrayList<>();

	GoogleApiClient apiClient;

	boolean expired;
	Boolean verbose = false;
	private static LocationRequest locationRequest = null;
	LocationCallback callback = null;
	private Context context;

    public LocationListener locationListener = new LocationChangeListener(this);

	/**
	 * Always returns true, even when Play Services is unavailable and no client is connected. In
	 * that case the callback is never reached from this request.
	 */
	public final boolean requestLocation(Context context, LocationCallback callback) throws InterruptedException {
		this.context = context;
        this.callback = callback;

		Log.i("SolbeDexLocation", "Initialising SolbeDex location updates...");

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

		if (resultCode == ConnectionResult.SUCCESS) {
			connectClient();
		} else {
			Log.i("SolbeDexLocation", "Google Play Service not available for the moment. Will try again soon...");
		}

		return true;
	}
	
	/**
	 * Builds the Google API client, sets up a short burst of location
	 * updates and connects the client.
	 */
	private synchronized void connectClient() {
		apiClient = new GoogleApiClient.Builder(context)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

		// Setting up location update settings
		locationRequest = new LocationRequest();
		// Balanced power is accurate to roughly city-block level and uses less battery than high
		// accuracy.
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		// An interval of 0 takes fixes as fast as the provider delivers them. At most 4 updates
		// arrive and the request expires after 20000 ms, so the burst ends on its own.
		locationRequest.setInterval(0);
		locationRequest.setFastestInterval(0);
		locationRequest.setNumUpdates(4);
		locationRequest.setExpirationDuration(20000);

        apiClient.connect();
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {

        if(verbose)
            Log.d("SolbeDexLocation", "onStop Called");

		// Disconnecting the client invalidates it.
        apiClient.disconnect();
		super.onStop();
	}

	/**
	 * Called by Location Services when the request to connect the client
	 * finishes successfully.
	 */
	@Override
	public void onConnected(Bundle bundle) {
        // locationRequest is static, so this uses whichever request was built most recently across
        // instances.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
        // The request expires after 20000 ms, possibly before its fourth update: the burst then
        // ends with the best fix stored so far.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                expired = true;
                if (locationListener != null && !locations.isEmpty())
                    locationListener.onLocationChanged(locations.get(0));
            }
        }, 20000);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {}

	/**
	 * After reconnecting, onConnected runs again and re-requests updates.
	 */
	@Override
	public void onConnectionSuspended(int i) {
		// Reconnect the client.
        apiClient.connect();
	}
}
