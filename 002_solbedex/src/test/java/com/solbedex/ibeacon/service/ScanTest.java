/*
 * Tests the beacon scanner on its own. Hand-built scan records go straight into the service's
 * callback, the main looper is moved on 5 s to close the scan window, and the broadcasts sent are
 * inspected. A last test compares beacons parsed from records of two formats.
 */
package com.solbedex.ibeacon.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.solbedex.SolbeDex;
import com.solbedex.ibeacon.IBeacon;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	Application app = RuntimeEnvironment.getApplication();
	static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

	@Before
	public void setUp() {
		SolbeDex.init(app);
		SolbeDex.setUUID(UUID);
		// AsyncTasks run inline, so anything the service hands to one is done before the looper is
		// idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static byte[] record(String uuid, int minor) {
		byte[] r = new byte[30];
		r[5] = 0x4c; r[6] = 0; r[7] = 2; r[8] = 0x15;
		String hex = uuid.replace("-", "");
		for (int i = 0; i < 16; i++) r[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		// Byte 28 holds the minor, and byte 29 holds -59.
		r[26] = 1; r[28] = (byte) minor; r[29] = (byte) -59;
		return r;
	}

	/** Scans the given advertisements (uuid, minor, rssi) and returns what was broadcast. */
	List<Intent> scan(Object... ads) {
		IBeaconService s = Robolectric.buildService(IBeaconService.class).create().startCommand(0, 1).get();
		for (int i = 0; i < ads.length; i += 3) {
			s.leScanCallback.onLeScan(null, (Integer) ads[i + 2], record((String) ads[i], (Integer) ads[i + 1]));
		}
		// 5 idle seconds close the scan window, so the vote and its broadcasts happen here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return shadowOf(app).getBroadcastIntents();
	}

	@Test
	public void monitoredBeaconIsBroadcastAndIntervalGoesTo15() {
		// Minor 9 is seen twice (-61 and -64) and 7 once, so 9 is reported, with rssi -62, the
		// mean of -62.5 with the fraction dropped.
		List<Intent> sent = scan(UUID, 9, -61, UUID, 7, -80, UUID, 9, -64);
		assertEquals("IntervalUpdateBroadcast", sent.get(0).getAction());
		assertEquals(15, sent.get(0).getIntExtra("intervalUpdate", 0));
		assertEquals("com.solbedex.ibeacon.detected", sent.get(1).getAction());
		IBeacon b = sent.get(1).getParcelableExtra("iBeacon");
		// The monitored UUID is reported in lower case.
		assertEquals(UUID.toLowerCase(), b.getProximityUuid());
		assertEquals(9, b.getMinor());
		assertEquals(-62, b.getRssi());
	}

	@Test
	public void withoutMonitoredBeaconIntervalGoesTo60AfterFiveMinutes() {
		String other = "11111111-2222-3333-4444-555555555555";
		// A sighting 100 s ago is recent enough: scanning only an unmonitored beacon sends
		// nothing.
		app.getSharedPreferences("SolbeDexPrefs", 0).edit().putLong("LatestTimestamp", System.currentTimeMillis() - 100000).commit();
		assertTrue(scan(other, 1, -50).isEmpty());
		// At 300 s the interval moves to 60; it is both broadcast and stored.
		app.getSharedPreferences("SolbeDexPrefs", 0).edit().putLong("LatestTimestamp", System.currentTimeMillis() - 300000).commit();
		List<Intent> sent = scan(other, 1, -50);
		assertEquals(1, sent.size());
		assertEquals(60, sent.get(0).getIntExtra("intervalUpdate", 0));
		assertEquals("60", app.getSharedPreferences("SolbeDexPrefs", 0).getString("interval", null));
	}

	@Test
	public void beaconsOfTheSecondFormatCompareWithoutUuid() {
		byte[] r = record(UUID, 0);
		// After the first four bytes are changed, two records that differ only in rssi still parse
		// to equal beacons.
		r[5] = 0x2d; r[6] = 0x24; r[7] = (byte) 0xbf; r[8] = 0x16;
		IBeacon other = IBeacon.fromScanRecord(r, -50);
		assertEquals(other, IBeacon.fromScanRecord(r, -60));
		// With the first format restored and byte 26 cleared, the parsed beacon no longer equals
		// the other-format one.
		r[5] = 0x4c; r[6] = 0; r[7] = 2; r[8] = 0x15; r[26] = 0;
		assertNotEquals(IBeacon.fromScanRecord(r, -50), other);
	}
}
