/*
 * Makes the library calls of a host app and prints each result. It measures the distance between
 * two GeoPoints given in microdegrees, then stores an interval through SolbeDex after init. It
 * reads the interval back with ReadProperties, converts it with parseInteger, and reads a key that
 * was never set.
 */
package example;

import android.content.Context;

import com.google.android.maps.GeoPoint;
import com.solbedex.SolbeDex;
import com.solbedex.utils.ReadProperties;
import com.solbedex.utils.calc.DistanceCalculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Part 004's library calls as a host app makes them. */
@RunWith(RobolectricTestRunner.class)
public class Part004Example {

	@Test
	public void run() {
		GeoPoint here = new GeoPoint(51507400, -127800);
		GeoPoint there = new GeoPoint(48856600, 2352200);
		System.out.println("distance London-Paris: " + DistanceCalculator.distanceCalc(here, there) + " m");

		Context context = RuntimeEnvironment.getApplication();
		SolbeDex.init(context);
		SolbeDex.setUpdateInterval("120");
		String interval = ReadProperties.readProperties(context, SolbeDex.SETTINGS_INTERVAL);
		// The stored "120" parses to 120; text that fails to parse would print the fallback 30
		// instead.
		System.out.println("interval setting: \"" + interval + "\" -> " + ReadProperties.parseInteger(interval, 30));
		System.out.println("missing setting: \"" + ReadProperties.readProperties(context, "business_key") + "\"");
	}
}
