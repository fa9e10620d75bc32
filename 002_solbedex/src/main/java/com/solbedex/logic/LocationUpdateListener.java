/*
 * Listener that takes the first fused-location fix, shuts location tracking down and hands the fix
 * to the callback.
 */
package com.solbedex.logic;

import android.location.Location;

import com.google.android.gms.location.LocationListener;

final class LocationUpdateListener implements LocationListener {

	final SolbedexLocation location; 
	
	LocationUpdateListener(SolbedexLocation loc) {
		location = loc;
	}

	@Override
	public final void onLocationChanged(Location newLocation) {
		// stopUpdates removes the listener held in the field, so it must run before that field is
		// cleared.
		location.stopUpdates();
	
		if (location.googleApiClient.isConnected())
			location.googleApiClient.disconnect();

		location.callback.onLocationReceived(newLocation,
				newLocation.getAccuracy());

		location.locationListener = null;
	}
	
}
