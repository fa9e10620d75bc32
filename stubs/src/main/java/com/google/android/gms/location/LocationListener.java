/*
 * Stand-in for Google Play Services' fused location listener, which no registry serves.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
