/*
 * Computes the great-circle distance in metres between two map points with the haversine formula.
 * Coordinates arrive as microdegrees and are divided by 1E6 first. The kilometre result is rounded
 * to two decimals before scaling, so answers move in 10 m steps.
 */
package com.solbedex.utils.calc;

import com.google.android.maps.GeoPoint;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DistanceCalculator {

	private final static double EARTH_RADIUS = 6371;// radius in kilometer
	
	public static double distanceCalc(GeoPoint mMyLocation, GeoPoint mDestination) {

		double lat1 = mMyLocation.getLatitudeE6() / 1E6;
		double lat2 = mDestination.getLatitudeE6() / 1E6;
		double lon1 = mMyLocation.getLongitudeE6() / 1E6;
		double lon2 = mDestination.getLongitudeE6() / 1E6;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0)
				+ Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2.0)
				* Math.sin(dLng / 2.0);
		// c is the central angle in radians; atan2 stays stable when a is near 0 or 1.
		double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0- a));
		double distance =  EARTH_RADIUS * c;
		// Rounding happens in kilometres, e.g. 1.23456 km becomes 1.23, then about 1230 m.
		distance = roundTwoDecimals(distance);
		distance *= 1000;
		return distance;
	}
	
	static double roundTwoDecimals(double doubleNum) {
		// fixed '.' separator so the formatted text can be parsed back
		DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
		return Double.valueOf(twoDForm.format(doubleNum));
	}
}
