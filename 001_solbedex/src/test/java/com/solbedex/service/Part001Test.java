/*
 * Runs the SDK's services, receivers, activities and beacon scanner under Robolectric against a
 * local server, and checks what they did through shared preferences, scheduled alarms, sent
 * broadcasts, started services and the requests the server received. setUp gives each test the
 * same device: Play Services installed, BLE present and switched on, battery at 80, and a
 * registration id, API key and one monitored UUID in SolbeDexPrefs. Inputs arrive as the platform
 * would deliver them: broadcasts, simulated GPS fixes, hand-built scan records and push intents.
 * Work posted to the main looper runs only when a test idles it, and background work is only known
 * to be finished after drain(), so most helpers do both, in that order.
 */
package com.solbedex.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Parcelable;

import backend.BackendServer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.solbedex.ibeacon.IBeacon;
import com.solbedex.ibeacon.service.IBeaconService;
import com.solbedex.logic.LocationCallback;
import com.solbedex.logic.SolbedexLocation;
import com.solbedex.logic.SolbedexStartService;
import com.solbedex.nfc.DisplayRedeem;
import com.solbedex.nfc.NFCTagDispatch;
import com.solbedex.nfc.NFCTagService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** What this part's classes do, run through its own classes, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class Part001Test {
	/**
	 * The one UUID setUp stores under "uuids", so advertisements that carry it count as monitored;
	 * the scans with 2222… are the unmonitored case.
	 */
	static final String UUID = "11111111-1111-1111-1111-111111111111";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same file name and mode 0 that the SDK code uses, so values put here are what the
	 * services read, and the assertions read back what the services wrote.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("SolbeDexPrefs", 0);
	private BackendServer backend;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server take any free port; putting its base URL in the solbedex.api.url
		// property is what makes the SDK's requests show up in backend.received().
		backend = BackendServer.start(0);
		System.setProperty("solbedex.api.url", backend.baseUrl());
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Play Services must be installed for a start to succeed;
		// startIntervalRuleAndErrorFlagResets removes the package to make a start fail.
		shadowOf(app.getPackageManager()).installPackage(gms);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// The BLE feature and an enabled adapter make the beacon path available; the tests that
		// want location only switch the adapter off.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// 80 keeps the notify service running; detectionFollowsBattery... uses 3 to make it stop
		// itself.
		battery(80);
		set("regID", "reg-1", "api_key", "key-1", "uuids", UUID);
	}

	@After
	public void tearDown() throws Exception {
		// Draining before stop lets requests from tasks that are still queued reach the server
		// instead of a closed port; the property is cleared so the next setUp installs its own
		// URL.
		drain();
		backend.stop();
		System.clearProperty("solbedex.api.url");
	}

	@Test
	public void startSetsAlarmThatFollowsIntervalUpdates() {
		set("indoor", "true", "outdoor", "false");
		// Indoor only: the start service forces the interval to 15, stamps LatestTimestamp with
		// the current time and schedules a repeating alarm of 15 × 1000 = 15000 ms aimed at
		// SolbedexNotifyServiceReceiver.
		Robolectric.buildService(SolbedexStartService.class).create().startCommand(0, 1);
		assertEquals("15", prefs.getString("interval", null));
		assertTrue(System.currentTimeMillis() - prefs.getLong("LatestTimestamp", 0) < 5000);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		assertEquals(15000, alarms.peekNextScheduledAlarm().interval);
		assertEquals(SolbedexNotifyServiceReceiver.class.getName(),
			shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

		// The broadcast is delivered when the looper idles; the old alarm must be replaced, not
		// joined by a second one, so there is still one alarm, now repeating every 60 × 1000 ms.
		app.sendBroadcast(new Intent("IntervalUpdateBroadcast").putExtra("intervalUpdate", 60));
		ShadowLooper.idleMainLooper();
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(60000, alarms.peekNextScheduledAlarm().interval);
	}

	@Test
	public void alarmTickRegistersThenStartsServiceUnderWakeLock() throws Exception {
		set("silence_start", "0", "silence_stop", "0");
		// The "reg-1" from setUp has no stored version or expiry, so the first tick registers
		// again and stores an id starting with APA91 instead of starting the service.
		tick();
		String regId = prefs.getString("regID", "");
		assertTrue("an id without version and expiry is renewed", regId.startsWith("APA91"));
		// getNextStartedService removes the entry it returns; clearing first drops whatever the
		// first tick left, so started() below only sees the second tick.
		shadowOf(app).clearStartedServices();
		tick();
		assertEquals(SolbedexNotifyService.class.getName(), started());
		// The receiver takes a wake lock before it starts the service, and destroying the service
		// must release it.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Robolectric.buildService(SolbedexNotifyService.class).create().destroy();
		assertFalse("released by the service", ShadowPowerManager.getLatestWakeLock().isHeld());

		// An expiry of 0 ms is already in the past, so the next tick must register again and store
		// a different id.
		prefs.edit().putLong("onServerExpirationTimeMs", 0).commit();
		tick();
		assertNotEquals(regId, prefs.getString("regID", ""));

		// A null active network counts as offline; with regID removed, a tick must not register or
		// store anything.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		prefs.edit().remove("regID").commit();
		tick();
		assertFalse("offline: no registration", prefs.contains("regID"));
	}

	@Test
	public void notifyServiceMatchesActivityToMotionThenLocates() {
		set("indoor", "false", "outdoor", "true", "motion", "walking");
		SolbedexNotifyService service = startNotifyService();
		// With motion "walking" and outdoor only, a start registers for detected activities;
		// "still" does not match, so the receiver is unregistered.
		assertTrue(registered("com.solbedex.activity.detected"));
		activity("still");
		assertFalse("no match: detection ends", registered("com.solbedex.activity.detected"));

		// The restart registers again; "on_foot" matches "walking", a location request follows and
		// the fix below is stored, and after 10 idle seconds the activity timeout has unregistered
		// the receiver.
		service.onStartCommand(null, 0, 2);
		activity("on_foot");
		fix(48.5, 12);
		assertEquals("48.5", prefs.getString("latitude", null));
		idle(10);
		assertFalse("activity timeout ends detection", registered("com.solbedex.activity.detected"));
	}

	@Test
	public void beaconScanVotesAndIsReportedOnce() throws Exception {
		set("indoor", "true", "outdoor", "false", "interval", "30");
		// LastCounterTimestamp is set 200 s in the past; with interval 30, a sighting of the
		// monitored UUID brings the interval down to 15.
		prefs.edit().putLong("LastCounterTimestamp", System.currentTimeMillis() - 200000).commit();
		startNotifyService();
		assertEquals(IBeaconService.class.getName(), started());
		// Minor 7 is seen twice (rssi -61 and -64) and minor 5 once, so 7 wins; the reported rssi
		// of -62 is their mean, -62.5, with the fraction dropped.
		scan(UUID, -61, 7, -80, 5, -64, 7);
		drain();
		assertEquals("15", prefs.getString("interval", null));
		Intent detected = sent("com.solbedex.ibeacon.detected").get(0);
		// Sending the detected broadcast again lets the service's receiver report it; exactly one
		// GET beacon request arrives, with major 1, minor 7, rssi -62, txPower -59 and the stored
		// registration id and key.
		app.sendBroadcast(detected);
		ShadowLooper.idleMainLooper();
		drain();
		assertEquals("[GET beacon " + UUID + " 1 7 -62 -59 reg-1 key-1]",
			received("uuid", "major", "minor", "rssi", "txPower", "registration", "app_key"));
	}

	@Test
	public void locationBurstIsStoredAndReported() throws Exception {
		SolbedexNotifyService service = Robolectric.buildService(SolbedexNotifyService.class).create().get();
		// The service's own callback is passed in; the 45 m fix is not taken and the 12 m fix is,
		// so latitude 48.5 is stored and one GET alert request carries accuracy 12.0.
		new SolbedexLocation().requestLocation(service, service.locationResult);
		fix(40.0, 45);
		fix(48.5, 12);
		drain();
		assertEquals("48.5", prefs.getString("latitude", null));
		assertEquals("[GET alert 48.5 -2.25 reg-1 key-1 12.0]",
			received("latitude", "longitude", "registration", "app_key", "accuracy"));
	}

	@Test
	public void nfcTagRedeemOpensDisplayRedeem() throws Exception {
		// The text record "store=42" becomes storeID 42 in the POST getNotificationInfo request.
		NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", "store=42"));
		Robolectric.buildActivity(NFCTagDispatch.class, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
			.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {tag})).create();
		NFCTagService nfc = Robolectric.buildService(NFCTagService.class).create().get();
		// The dispatch activity only records a start of NFCTagService; the test hands that intent
		// to the service itself and expects START_NOT_STICKY.
		assertEquals(Service.START_NOT_STICKY, nfc.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1));
		drain();
		// The service starts DisplayRedeem once its background request has finished, which is why
		// drain() runs first.
		Robolectric.buildActivity(DisplayRedeem.class, shadowOf(app).getNextStartedActivity()).create();
		assertEquals("Thank You - This is a valid Redeem.",
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("[POST getNotificationInfo 42 reg-1]", received("storeID", "regID"));
	}

	@Test
	public void pushedIntervalIsStoredAndBroadcast() {
		set("interval", "30");
		// The pushed JSON carries a new value, 60, which replaces "30" and is broadcast as an int
		// extra for the start service's receiver.
		push("{\"interval\": 60}");
		assertEquals("60", prefs.getString("interval", null));
		assertEquals(60, sent("IntervalUpdateBroadcast").get(0).getIntExtra("intervalUpdate", 0));
	}

	@Test
	public void activityOfConfidence50IsBroadcast() {
		// Confidence 49 is dropped and 50 is broadcast, so the cut-off of 50 is inclusive;
		// IN_VEHICLE is sent under the name "in_vehicle".
		for (int confidence : new int[] {49, 50})
			Robolectric.buildIntentService(SolbedexActivityService.class, new ActivityRecognitionResult(
				new DetectedActivity(DetectedActivity.IN_VEHICLE, confidence)).putInto(new Intent())).handleIntent();
		List<Intent> activities = sent("com.solbedex.activity.detected");
		assertEquals(1, activities.size());
		assertEquals("in_vehicle", activities.get(0).getStringExtra("activityName"));
	}

	@Test
	public void startIntervalRuleAndErrorFlagResets() throws Exception {
		// Each row holds indoor, outdoor, the stored interval and the expected interval: indoor
		// only gives 15, outdoor only turns 45 into 30, and both keep 120.
		String[][] cases = {{"true", "false", "120", "15"}, {"false", "true", "45", "30"}, {"true", "true", "120", "120"}};
		for (String[] c : cases) {
			set("indoor", c[0], "outdoor", c[1], "interval", c[2]);
			Robolectric.buildService(SolbedexStartService.class).create().startCommand(0, 1);
			assertEquals(c[3], prefs.getString("interval", null));
		}
		AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
		// The alarm left by the loop is cancelled, so the emptiness check below only sees what the
		// last start schedules.
		alarmManager.cancel(SolbedexStartService.alarmIntent);
		// hasError is static, so a failed start would carry over into later tests; the finally
		// block clears it through reflection.
		Field hasError = SolbedexStartService.class.getDeclaredField("hasError");
		hasError.setAccessible(true);
		try {
			shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
			// Without Play Services the start fails and schedules no alarm; destroy() ends that
			// service.
			Robolectric.buildService(SolbedexStartService.class).create().startCommand(0, 1).destroy();
			// setUp installs Play Services again; the next start must schedule an alarm, which
			// shows the earlier failure did not stick.
			setUp();
			Robolectric.buildService(SolbedexStartService.class).create().startCommand(0, 1);
			assertFalse("not latched", shadowOf(alarmManager).getScheduledAlarms().isEmpty());
		} finally {
			hasError.set(null, false);
		}
	}

	@Test
	public void silenceHoursWrapMidnightInclusiveElseExclusive() throws Exception {
		// The id is stored through the receiver's own method, unlike the bare "reg-1" from setUp,
		// so each tick goes on to the silence check instead of registering first, as happened in
		// alarmTickRegistersThenStartsServiceUnderWakeLock.
		SolbedexNotifyServiceReceiver.storeRegistrationId(app, "reg-2");
		// start, stop, hour, 1 = service starts
		int[][] cases = {{23, 5, 23, 0}, {23, 5, 5, 0}, {23, 5, 6, 1}, {23, 5, 22, 1},
			{9, 17, 9, 1}, {9, 17, 10, 0}, {9, 17, 17, 1}, {8, 8, 8, 1}};
		// Rows hold the silence start, the stop, the local hour, and 1 if the service starts. A
		// range that wraps midnight (23 to 5) silences both ends, 23 and 5. A plain range (9 to
		// 17) silences 10 but not 9 or 17. An equal start and stop (8 to 8) silence nothing.
		TimeZone zone = TimeZone.getDefault();
		try {
			for (int[] c : cases) {
				set("silence_start", "" + c[0], "silence_stop", "" + c[1]);
				// The offset puts local time at half past the case's hour: hour × 3600000 +
				// 1800000 minus the milliseconds of the current UTC day. For example, hour 23 at
				// 10:00 UTC gives 23.5 h − 10 h = 13.5 h, so local time is 23:30.
				TimeZone.setDefault(new SimpleTimeZone((int) (c[2] * 3600000L + 1800000 - System.currentTimeMillis() % 86400000), "T"));
				tick();
				// started() takes one entry off the queue; a silenced tick leaves none, so it
				// returns null.
				assertEquals(Arrays.toString(c), c[3] == 1, started() != null);
			}
		} finally {
			// The JVM-wide default zone is restored so that later tests do not run at a shifted
			// local time.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void pushWithEmptyMalformedOrSameIntervalChangesNothing() {
		set("interval", "30");
		// An empty message, cut-off JSON, a missing field and the unchanged value 30 must each
		// leave the stored interval alone and send no interval broadcast.
		push("");
		push("{\"interval\": ");
		push("{}");
		push("{\"interval\": 30}");
		assertEquals("30", prefs.getString("interval", null));
		assertTrue(sent("IntervalUpdateBroadcast").isEmpty());
	}

	@Test
	public void locationBurstTakesFirstFixWithin20mElseBestOfFourOrAtExpiry() throws Exception {
		List<Float> got = new ArrayList<>();
		LocationCallback callback = new LocationCallback() {
			public void onLocationReceived(Location location, float accuracy) {
				got.add(accuracy);
			}
		};
		// The first burst gets 50, 30 and 40 and reports nothing; then 5 is the first fix within
		// 20 m and is taken, and the later 5 brings no second result. The second burst takes 20,
		// so the 20 m limit is inclusive. The third never gets within 20 m, so after 20 idle
		// seconds the best fix so far, 30, is delivered.
		new SolbedexLocation().requestLocation(app, callback);
		fix(1, 50);
		fix(2, 30);
		fix(3, 40);
		assertTrue(got.isEmpty());
		fix(4, 5);
		fix(5, 5);
		new SolbedexLocation().requestLocation(app, callback);
		fix(6, 25);
		fix(7, 20);
		new SolbedexLocation().requestLocation(app, callback);
		fix(8, 50);
		fix(9, 30);
		idle(20);
		assertEquals(Arrays.asList(5f, 20f, 30f), got);
	}

	@Test
	public void beaconVoteKeepsMostFrequentMinorAndMovesInterval() throws Exception {
		set("interval", "15");
		// These advertisements carry only an unmonitored UUID, so the interval goes from 15 to 60
		// and no beacon is reported.
		scan("22222222-2222-2222-2222-222222222222", -70, 3, -70, 3, -50, 9);
		assertEquals("unmonitored, no sighting for 5 min", "60", prefs.getString("interval", null));
		assertTrue(sent("com.solbedex.ibeacon.detected").isEmpty());

		// Minor 3 is seen twice (-70 and -72) and beats minor 9, seen once, even though 9 has the
		// strongest signal; the reported rssi is the mean of the two, -71.
		scan(UUID, -50, 9, -70, 3, -72, 3);
		IBeacon beacon = sent("com.solbedex.ibeacon.detected").get(0).getParcelableExtra("iBeacon");
		assertEquals(3, beacon.getMinor());
		assertEquals(-71, beacon.getRssi());
		assertEquals("15", prefs.getString("interval", null));

		// An empty scan window after a recent sighting leaves the interval at 15.
		scan(UUID);
		assertEquals("no beacon, recent sighting", "15", prefs.getString("interval", null));
	}

	@Test
	public void detectionFollowsBatteryAndIndoorOutdoorAndFallsBackToLocation() {
		// A level of 3 out of a scale of 100 counts as low battery: the service stops itself
		// before it registers for activities.
		battery(3);
		set("indoor", "false", "outdoor", "true");
		assertTrue("low battery", shadowOf(startNotifyService()).isStoppedBySelf());
		assertFalse(registered("com.solbedex.activity.detected"));

		battery(80);
		set("indoor", "true", "outdoor", "true", "interval", "15");
		// With both indoor and outdoor on and BLE available, the beacon scan runs first; 7 idle
		// seconds with no beacon end it, and the location request that follows is answered by the
		// fix below.
		startNotifyService();
		assertEquals(IBeaconService.class.getName(), started());
		assertTrue(registered("com.solbedex.ibeacon.detected"));
		idle(7);
		assertFalse(registered("com.solbedex.ibeacon.detected"));
		fix(48.5, 12);
		assertEquals("fallback location", "48.5", prefs.getString("latitude", null));

		set("outdoor", "false");
		// Indoor only: the beacon wait still times out after 7 seconds.
		startNotifyService();
		idle(7);
		assertFalse("beacon timeout", registered("com.solbedex.ibeacon.detected"));

		set("outdoor", "true");
		// With the adapter off and outdoor on, the service goes straight to a location request.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		startNotifyService();
		fix(47.5, 12);
		assertEquals("no BLE: location", "47.5", prefs.getString("latitude", null));
	}

	@Test
	public void matchedActivityWithoutOutdoorEndsElseLocatesWithoutBle() {
		set("indoor", "false", "outdoor", "true", "motion", "walking");
		SolbedexNotifyService service = startNotifyService();
		set("indoor", "true", "outdoor", "false");
		activity("on_foot");
		assertFalse("flag cleared", service.mActivityRecognitionInProgress);

		set("outdoor", "true", "interval", "60");
		// BLE is off and outdoor is on, so a matching activity leads to a location fix, which is
		// stored.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		startNotifyService();
		activity("on_foot");
		fix(47.5, 12);
		assertEquals("47.5", prefs.getString("latitude", null));
	}

	@Test
	public void parsedBeaconsAreAddedOnTheScanFinishThread() throws Exception {
		// beacons is private; a list whose add() records the calling thread shows where parsed
		// beacons are added.
		IBeaconService service = Robolectric.buildService(IBeaconService.class).create().startCommand(0, 1).get();
		List<Thread> threads = new ArrayList<>();
		Field beacons = IBeaconService.class.getDeclaredField("beacons");
		beacons.setAccessible(true);
		beacons.set(service, new ArrayList<IBeacon>() {
			public boolean add(IBeacon beacon) {
				return threads.add(Thread.currentThread());
			}
		});
		byte[] record = new byte[30];
		System.arraycopy(new byte[] {0x4c, 0, 2, 0x15}, 0, record, 5, 4);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(null, -60, record);
		drain();
		ShadowLooper.idleMainLooper();
		// Exactly one add happened, and it ran on the main looper thread, not on the AsyncTask
		// thread that drain() waited for.
		assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), threads);
	}

	/**
	 * Arguments come in key and value pairs, all stored as strings; commit() writes synchronously,
	 * so the code under test sees them at once.
	 */
	private void set(String... keyValues) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < keyValues.length; i += 2) editor.putString(keyValues[i], keyValues[i + 1]);
		editor.commit();
	}

	/**
	 * The broadcast is sticky, so code that registers for battery changes later still gets this
	 * level and scale.
	 */
	private void battery(int level) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
			.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	private SolbedexNotifyService startNotifyService() {
		return Robolectric.buildService(SolbedexNotifyService.class).create().startCommand(0, 1).get();
	}

	/**
	 * An explicit broadcast to the receiver, as the alarm would send it; idling delivers it, and
	 * drain() waits for any background work it queued.
	 */
	private void tick() throws Exception {
		app.sendBroadcast(new Intent(app, SolbedexNotifyServiceReceiver.class));
		ShadowLooper.idleMainLooper();
		drain();
	}

	private String started() {
		// This removes the entry it returns, so each call reports the next start and returns null
		// once none are left.
		Intent intent = shadowOf(app).getNextStartedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private void activity(String name) {
		app.sendBroadcast(new Intent("com.solbedex.activity.detected").putExtra("activityName", name));
		ShadowLooper.idleMainLooper();
	}

	private void push(String message) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.solbedex")
			.putExtra("solbedex_internal_message", message));
		ShadowLooper.idleMainLooper();
	}

	// A device fix on the GPS provider, handed in through Android's LocationManager
	private void fix(double latitude, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		// Longitude is always -2.25, the value the alert request is expected to carry; the
		// accuracy decides which burst rule applies.
		location.setLongitude(-2.25);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		// Idling the main looper delivers the fix to any listener registered there.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
		ShadowLooper.idleMainLooper();
	}

	// Scans one window with IBeaconService: pairs of rssi and minor, as advertisements of uuid
	private void scan(String uuid, int... rssiMinor) throws Exception {
		// A new service for each call gives every scan its own window; its callback is the one the
		// adapter shadow holds.
		Robolectric.buildService(IBeaconService.class).create().startCommand(0, 1);
		BluetoothAdapter.LeScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
		byte[] record = new byte[30];
		System.arraycopy(new byte[] {0x4c, 0, 2, 0x15}, 0, record, 5, 4);
		// The 32 hex digits of uuid, without dashes, become bytes 9 to 24.
		for (int i = 0; i < 16; i++) record[9 + i] = (byte) Integer.parseInt(uuid.replace("-", "").substring(2 * i, 2 * i + 2), 16);
		record[26] = 1;
		// 0xc5 is -59 as a signed byte, the txPower value that the beacon request reports.
		record[29] = (byte) 0xc5;
		for (int i = 0; i < rssiMinor.length; i += 2) {
			record[28] = (byte) rssiMinor[i + 1];
			// Each callback gets its own copy, so an advertisement parsed after the loop has moved
			// on still has its own minor and not the one written for the next pair.
			callback.onLeScan(null, rssiMinor[i], record.clone());
		}
		drain();
		// 5 idle seconds end the scan window, and its vote with it.
		idle(5);
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private boolean registered(String action) {
		// True as soon as any registered receiver's filter lists the action.
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.getIntentFilter().hasAction(action)) return true;
		return false;
	}

	private List<Intent> sent(String action) {
		List<Intent> intents = new ArrayList<>();
		// Every broadcast sent since the test began, in order, filtered to one action.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction())) intents.add(intent);
		return intents;
	}

	// Waits until every AsyncTask executed so far is done (execute() runs them in turn)
	private static void drain() throws Exception {
		// A no-op task queued last on the serial executor can only finish after every task queued
		// before it; the 30 s limit makes a stuck task fail the test with a TimeoutException
		// instead of hanging.
		FutureTask<Void> last = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		last.get(30, TimeUnit.SECONDS);
	}

	private String received(String... names) {
		List<String> requests = new ArrayList<>();
		// One entry per request, in the order received: method, endpoint, then each named query
		// value (null when absent), joined in List.toString form.
		for (BackendServer.Request r : backend.received()) {
			StringBuilder line = new StringBuilder(r.method + " " + r.endpoint);
			for (String name : names) line.append(' ').append(r.query.get(name));
			requests.add(line.toString());
		}
		return requests.toString();
	}
}
