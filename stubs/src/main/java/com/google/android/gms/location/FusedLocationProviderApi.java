/*
 * Stand-in for Google Play Services' fused location provider, which no registry serves. It hands
 * on to Android's LocationManager: a request listens to every enabled provider (GPS, network) and
 * ends after its number of updates or once its expiration has passed.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

	private final Map<LocationListener, Forwarder> forwarders = new HashMap<LocationListener, Forwarder>();

	FusedLocationProviderApi() {
	}

	private static LocationManager manager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = manager(client);
		Location newest = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		removeLocationUpdates(client, listener);
		LocationManager manager = manager(client);
		Forwarder forwarder = new Forwarder(manager, request, listener);
		forwarders.put(listener, forwarder);
		for (String provider : manager.getProviders(true)) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				// Each enabled provider except passive is asked for updates at the fastest
				// interval, with no distance filter, and priority and interval go unread in this
				// stub, unlike Play Services, which fuses sources by priority and returns a
				// PendingResult.
				manager.requestLocationUpdates(provider, request.fastestInterval, 0f, forwarder, Looper.getMainLooper());
			}
		}
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		Forwarder forwarder = forwarders.remove(listener);
		if (forwarder != null) {
			forwarder.manager.removeUpdates(forwarder);
		}
	}

	private final class Forwarder implements android.location.LocationListener {
		final LocationManager manager;
		final LocationListener listener;
		final long expiresAt;
		int remaining;

		Forwarder(LocationManager manager, LocationRequest request, LocationListener listener) {
			this.manager = manager;
			this.listener = listener;
			long now = SystemClock.elapsedRealtime();
			// The expiration is counted from when updates are requested in this stub, unlike Play
			// Services, which counts it from the setExpirationDuration call.
			this.expiresAt = request.expirationDuration > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + request.expirationDuration;
			this.remaining = request.numUpdates;
		}

		@Override
		public void onLocationChanged(Location location) {
			if (SystemClock.elapsedRealtime() > expiresAt || remaining <= 0) {
				end();
				return;
			}
			if (--remaining == 0) {
				end();
			}
			listener.onLocationChanged(location);
		}

		private void end() {
			manager.removeUpdates(this);
			if (forwarders.get(listener) == this) {
				forwarders.remove(listener);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
