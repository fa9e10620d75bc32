/*
 * Orders Location fixes by their accuracy radius, smallest first, so that sorting puts the
 * tightest fix at index 0. LocationChangeListener uses it to pick the best fix of a burst.
 */
package com.solbedex.logic;

import android.location.Location;

import java.util.Comparator;

final class LocationAccuracyComparator implements Comparator<Location>{

    final LocationChangeListener locationListener;

    LocationAccuracyComparator(LocationChangeListener locationListener){
        this.locationListener = locationListener;
    }

    @Override
    public final int compare(Location loc1, Location loc2) {

        // Smaller accuracy radius first, so the best fix comes first
        if(loc1.getAccuracy() > loc2.getAccuracy()){
            return 1;
        } else if (loc1.getAccuracy() < loc2.getAccuracy()){
            return -1;
        } else {
            // Equal radii compare as 0, and Collections.sort is stable, so such fixes keep the
            // order they arrived in.
            return 0;
        }
    }

}
