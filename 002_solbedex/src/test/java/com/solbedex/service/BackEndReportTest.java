/*
 * Checks what the SDK sends to a local HTTP back end: a location fix, a detected beacon and NFC
 * redeems each end in logged requests, which are compared as one string of method, endpoint and
 * chosen query values. setUp points the SDK at the server through the solbedex.api.url system
 * property and seeds the SolbeDexPrefs values that reports carry. Reports go out on AsyncTasks, so
 * tests wait with drain() and idle the main looper before reading what is shown.
 */
package com.solbedex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Parcelable;

import backend.BackendServer;
import com.solbedex.ibeacon.IBeacon;
import com.solbedex.nfc.DisplayRedeem;
import com.solbedex.nfc.NFCTagDispatch;
import com.solbedex.nfc.NFCTagService;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Part 002's back end reports, sent to the loopback stand-in (stubs: backend.BackendServer). */
@RunWith(RobolectricTestRunner.class)
public class BackEndReportTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private BackendServer backend;

	@Before
	public void setUp() throws Exception {
		// The base URL is read back from the running server rather than fixed, so the property can
		// only be set after start.
		backend = BackendServer.start(0);
		System.setProperty("solbedex.api.url", backend.baseUrl());
		// commit() writes synchronously, so the values are in place before any service reads them;
		// the "&" and spaces in tags check that query encoding brings them back intact.
		app.getSharedPreferences("SolbeDexPrefs", 0).edit().putString("regID", "reg-1")
			.putString("tags", "coffee & tea").putString("api_key", "key-1").commit();
	}

	@After
	public void tearDown() {
		backend.stop();
		System.clearProperty("solbedex.api.url");
	}

	@Test
	public void locationFixIsStoredAndReported() throws Exception {
		SolbedexNotifyService service = Robolectric.buildService(SolbedexNotifyService.class).create().get();
		Location fix = new Location("fused");
		fix.setLatitude(48.5);
		fix.setLongitude(-2.25);
		// The accuracy 12f comes back in the query as "12.0".
		service.locationResult.onLocationReceived(fix, 12f);
		drain();

		assertEquals("48.5", app.getSharedPreferences("SolbeDexPrefs", 0).getString("latitude", null));
		assertEquals("[GET alert 48.5 -2.25 coffee & tea reg-1 key-1 12.0]",
			received("latitude", "longitude", "tags", "registration", "app_key", "accuracy"));
	}

	@Test
	public void detectedBeaconIsReportedOncePerRun() throws Exception {
		SolbedexNotifyService service = Robolectric.buildService(SolbedexNotifyService.class).create().get();
		service.startIBeaconDetection();
		byte[] record = new byte[30];
		System.arraycopy(new byte[] {0x4c, 0, 2, 0x15}, 0, record, 5, 4);
		for (int i = 9; i < 25; i++) record[i] = (byte) (0xa0 + i);
		System.arraycopy(new byte[] {1, 2, 3, 4, (byte) 0xc5}, 0, record, 25, 5);
		Intent detected = new Intent("com.solbedex.ibeacon.detected")
			.putExtra("iBeacon", IBeacon.fromScanRecord(record, -70));
		app.sendBroadcast(detected);
		app.sendBroadcast(detected);
		// Delivers both queued broadcasts; drain then waits for the request they start, and the
		// single entry asserted below shows the second one sent nothing.
		ShadowLooper.idleMainLooper();
		drain();

		assertEquals("[GET beacon a9aaabac-adae-afb0-b1b2-b3b4b5b6b7b8 258 772 -70 -59 reg-1 key-1 coffee & tea]",
			received("uuid", "major", "minor", "rssi", "txPower", "registration", "app_key", "tags"));
	}

	@Test
	public void nfcTagIsValidOnceThenNotValid() throws Exception {
		assertEquals("Thank You - This is a valid Redeem.", redeem("store=42"));
		assertEquals("NOT VALID!", redeem("store=42"));
		// Both attempts post the same storeID and regID; only the message shown differs.
		assertEquals("[POST getNotificationInfo 42 reg-1, POST getNotificationInfo 42 reg-1]",
			received("storeID", "regID"));
		// With an empty id after "store=" the dispatch activity starts no service, so redeem
		// returns null.
		assertNull("a tag without an id starts nothing", redeem("store="));
	}

	@Test
	public void redeemWithoutServerAsksToTryAgain() throws Exception {
		// With the server gone the request fails, and the redeem screen shows a retry message.
		backend.stop();
		assertEquals("Error - Try Again", redeem("store=42"));
	}

	// Tag -> NFCTagDispatch -> NFCTagService -> RedeemTask -> DisplayRedeem; null if no service starts
	private String redeem(String text) throws Exception {
		NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", text));
		Robolectric.buildActivity(NFCTagDispatch.class, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
			.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {tag})).create();
		// getNextStartedService removes the intent it returns; Robolectric records the start but
		// creates no service, so the next lines build one and hand it that intent.
		Intent started = shadowOf(app).getNextStartedService();
		if (started == null) return null;
		NFCTagService nfc = Robolectric.buildService(NFCTagService.class).create().get();
		assertEquals("not restarted with a null intent", Service.START_NOT_STICKY, nfc.onStartCommand(started, 0, 1));
		// The background request must finish before the main looper is idled, which then runs the
		// task's result step that starts DisplayRedeem.
		drain();
		ShadowLooper.idleMainLooper();
		Robolectric.buildActivity(DisplayRedeem.class, shadowOf(app).getNextStartedActivity()).create();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	// Bounded wait until every AsyncTask executed so far is done (execute() runs them in turn)
	private static void drain() throws Exception {
		// Because the serial executor runs tasks one after another, this empty task finishing
		// means every earlier one has; tasks executed after it are not covered, and a timeout
		// throws TimeoutException.
		FutureTask<Void> last = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		last.get(30, TimeUnit.SECONDS);
	}

	private String received(String... names) {
		StringBuilder all = new StringBuilder();
		for (BackendServer.Request r : backend.received()) {
			all.append(all.length() > 0 ? ", " : "").append(r.method).append(' ').append(r.endpoint);
			for (String name : names) all.append(' ').append(r.query.get(name));
		}
		return "[" + all + "]";
	}
}
