/*
 * Callback type that receives a location fix together with its accuracy in meters.
 */
package com.solbedex.logic;

import android.location.Location;

public abstract class LocationCallback {
	abstract public void onLocationReceived(Location location, float accuracy);
}
