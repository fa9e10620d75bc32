/*
 * Handles fused-location updates for a SolbedexLocation request and decides when the burst ends. A
 * fix accurate to 20 m or better is delivered at once. Coarser fixes are stored in the shared
 * locations list until a fourth update or the expiry runnable arrives. Then the stored fixes plus
 * the current one are sorted by accuracy and the best is delivered. Either way updates are
 * removed, the client is disconnected and the listener field is set to null.
 */
package com.solbedex.logic;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.util.Collections;

final class LocationChangeListener implements LocationListener{

    final SolbedexLocation location;

    LocationChangeListener(SolbedexLocation location){
        this.location = location;
    }

    @Override
    public final void onLocationChanged(Location loc) {

        if(location.verbose)
            Log.d("SolbeDexLocation", "Location: " + loc.getLatitude() + "," + loc.getLongitude() + " - Accuracy: " + loc.getAccuracy() + " - Altitude: " + loc.getAltitude());

        // After three coarse fixes are stored, the next update finishes the burst, as does the
        // request's expiry (SolbedexLocation.onConnected). The current fix is considered too.
        if (location.locations.size() >= 3 || location.expired) {
            location.locations.add(loc);
            if (location.apiClient != null && location.locationListener != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(location.apiClient, location.locationListener);
            }

            if (location.apiClient.isConnected()) {
                location.apiClient.disconnect();
            }

            Collections.sort(location.locations, new LocationAccuracyComparator(this));

            Log.i("SolbeDexLocation", "Location Found (Best Accuracy): " + location.locations.get(0).getLatitude() + "," + location.locations.get(0).getLongitude() + " - Accuracy: " + loc.getAccuracy());

            location.callback.onLocationReceived(location.locations.get(0), location.locations.get(0).getAccuracy());
            // With the field null, the expiry runnable in SolbedexLocation skips its call, so the
            // callback is not fired a second time.
            location.locationListener = null;
        } else {
            // The bound is inclusive, so 20.0 m is delivered at once while 20.5 m is stored for
            // later comparison.
            if (loc.getAccuracy() <= 20){
                if (location.apiClient != null && location.locationListener != null) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(location.apiClient, location.locationListener);
                }

                if (location.apiClient.isConnected()) {
                    location.apiClient.disconnect();
                }

                Log.i("SolbeDexLocation", "Location Found (Accuracy < 20m): " + loc.getLatitude() + "," + loc.getLongitude() + " - Accuracy: " + loc.getAccuracy());

                location.callback.onLocationReceived(loc, loc.getAccuracy());
                location.locationListener = null;
            } else {
                // Nothing is delivered yet; the fix only joins the candidates for the final sort.
                location.locations.add(loc);
            }
        }
    }

}
