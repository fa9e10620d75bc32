package com.solbedex.logic;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

/**
 * Takes one fix from Android's LocationManager, from GPS when that provider is enabled and from
 * the network otherwise, and hands it on with its accuracy, its speed and whether GPS gave it.
 */
public class SolbeDexLocation {

	LocationManager locationManager;
	LocationResult locationResult;
	boolean useGPS;

	public void init(Context context, LocationResult result) throws InterruptedException {
		locationResult = result;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Decided once per init; the listener reports this value with the fix even if providers
		// change later.
		useGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		String provider = useGPS ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		Log.i("SolbeDexLocation", "Requesting one location fix from " + provider);
		// Asks for one fix only, and the callback runs on the main thread. locationListener is a
		// field initializer, so it already exists when init runs.
		locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
	}

	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Accuracy is in metres and speed in metres per second; each is 0 when the fix lacks
			// it.
			locationResult.gotLocation(location, location.getAccuracy(), location.getSpeed(), useGPS);
		}
	};

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location, float accuracy, float speed, boolean useGPS);
	}
}
