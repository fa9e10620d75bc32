/*
 * Checks distanceCalc on GeoPoints given in microdegrees: London to Paris comes out as 343560
 * metres and a point to itself as zero. The result is the same under a locale that writes decimals
 * with a comma.
 */
package com.solbedex.utils.calc;

import static org.junit.Assert.assertEquals;

import com.google.android.maps.GeoPoint;

import java.util.Locale;

import org.junit.Test;

public class DistanceCalculatorTest {

	private static final GeoPoint LONDON = new GeoPoint(51507400, -127800);
	private static final GeoPoint PARIS = new GeoPoint(48856600, 2352200);

	@Test
	public void greatCircleDistanceInMetresRoundedToTenMetres() {
		// 343.556 km on a 6371 km sphere
		assertEquals(343560.0, DistanceCalculator.distanceCalc(LONDON, PARIS), 1e-6);
		assertEquals(0.0, DistanceCalculator.distanceCalc(PARIS, PARIS), 0.0);
	}

	@Test
	public void decimalCommaLocaleGivesTheSameDistance() {
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(343560.0, DistanceCalculator.distanceCalc(LONDON, PARIS), 1e-6);
		} finally {
			// The locale is restored in finally, so a failed assert doesn't leave Germany as the
			// default for later tests.
			Locale.setDefault(before);
		}
	}
}
