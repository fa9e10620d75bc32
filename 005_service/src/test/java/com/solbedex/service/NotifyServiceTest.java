package com.solbedex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;

import backend.BackendServer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.solbedex.ibeacon.IBeacon;
import com.solbedex.ibeacon.service.IBeaconService;
import com.solbedex.wakelock.WakeLockManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

/** Part 005's SolbedexNotifyService (its own copy runs here), back end on the loopback stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private BackendServer backend;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes a free loopback port; the base URL goes into solbedex.api.url before any
		// service is built.
		backend = BackendServer.start(0);
		System.setProperty("solbedex.api.url", backend.baseUrl());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // reports are sent before execute() returns
		// With this package installed, GooglePlayServicesUtil reports SUCCESS, so
		// GoogleApiClient.connect() reaches onConnected.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		// 50 of 100 and not charging, so the battery checks tested below do not skip a start.
		battery(50, 0);
		// Every setting is stored as a string, booleans included: registered, keyed, walking
		// filter, outdoor on.
		prefs("regID", "reg-1", "api_key", "key-1", "motion", "walking", "outdoor", "true");
	}

	@After
	public void tearDown() {
		backend.stop();
		// Cleared so a later test never sends to a server that has already stopped.
		System.clearProperty("solbedex.api.url");
	}

	@Test // outdoor only listens for an activity for ten seconds; the service runs on
	public void startListensForActivityTenSeconds() {
		WakeLockManager.acquire(app); // as the alarm receiver does before it starts the service
		SolbedexNotifyService service = start();
		// Nine seconds is still inside the ten-second window; two more (eleven in all) pass it.
		idle(9);
		assertEquals("[com.solbedex.activity.detected]", listening());
		idle(2);
		assertEquals("[]", listening());
		assertFalse("teardown releases the wake lock", ShadowPowerManager.getLatestWakeLock().isHeld());
		// The window closing unregisters and releases the lock but does not call stopSelf.
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	@Test // a repeated start disconnects the earlier activity client before it makes a new one
	public void repeatedStartReplacesActivityClient() throws Exception {
		ServiceController<SolbedexNotifyService> controller = Robolectric.buildService(SolbedexNotifyService.class).create();
		// Reads the private field by name, so renaming it breaks this test.
		Field client = SolbedexNotifyService.class.getDeclaredField("mActivityRecognitionClient");
		client.setAccessible(true);
		GoogleApiClient first = (GoogleApiClient) client.get(controller.startCommand(0, 1).get());
		controller.startCommand(0, 2);
		// connect() succeeded on the first start, so false here means the second start
		// disconnected it.
		assertFalse(first.isConnected());
	}

	@Test // an activity outside the motion filter tears down; a matching one asks for a fix
	public void activityRequestsLocationOrTearsDown() {
		start();
		// IN_VEHICLE is outside the "walking" filter: receivers go, and the 1.5 fix reaches
		// nothing.
		activity(DetectedActivity.IN_VEHICLE);
		assertEquals("[]", listening());
		assertEquals("[]", fix(1.5));
		start();
		activity(DetectedActivity.ON_FOOT);
		// app_key is taken from the api_key setting, key-1.
		assertEquals("[GET alert 48.5 key-1]", fix(48.5));
	}

	@Test // a fix is stored and reported through AlertTask; a null fix is only logged
	public void locationResultIsStoredAndReported() {
		SolbedexNotifyService service = start();
		// Set by hand to show that a null fix clears it.
		service.mActivityRecognitionInProgress = true;
		service.locationResult.onLocationReceived(null, 0f);
		assertFalse(service.mActivityRecognitionInProgress);
		service.locationResult.onLocationReceived(location(-2.25), 12f);
		assertEquals("-2.25", app.getSharedPreferences("SolbeDexPrefs", 0).getString("latitude", null));
		// The accuracy reported is the 12f argument, not the Location's own 10f; registration
		// comes from regID.
		assertEquals("[GET alert -2.25 reg-1 12.0]", received("latitude", "registration", "accuracy"));
	}

	@Test // indoor only scans; a beacon is reported once and keeps the receiver past seven seconds
	public void beaconDetectedIsReportedOnce() {
		bluetooth();
		prefs("indoor", "true", "outdoor", "false", "interval", "15");
		start();
		// Indoor-only starts the beacon scan service instead of asking for an activity.
		assertEquals(IBeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		byte[] record = new byte[30];
		System.arraycopy(new byte[] {0x4c, 0, 2, 0x15}, 0, record, 5, 4);
		System.arraycopy(new byte[] {0, 7, 0, 9, (byte) 0xc5}, 0, record, 25, 5);
		Intent detected = new Intent("com.solbedex.ibeacon.detected").putExtra("iBeacon", IBeacon.fromScanRecord(record, -70));
		// The same sighting twice yields a single report.
		app.sendBroadcast(detected);
		app.sendBroadcast(detected);
		// Eight seconds outlasts the seven-second scan; the receiver stays only because a beacon
		// was seen.
		idle(8);
		assertEquals("[GET beacon 7 9 -70]", received("major", "minor", "rssi"));
		assertEquals("[com.solbedex.ibeacon.detected]", listening());
	}

	@Test // charging or low battery skips unless mode is "true"; misconfigured stops the service
	public void batteryAndSettingsChooseWhatStarts() {
		battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
		start();
		assertEquals("[]", listening());
		// 4 of 100 counts as low battery.
		battery(4, 0);
		start();
		assertEquals("[]", listening());
		// Battery is still at 4; mode "true" overrides the skip.
		prefs("mode", "true");
		start();
		assertEquals("[com.solbedex.activity.detected]", listening());
		prefs("indoor", "false", "outdoor", "false");
		assertEquals(true, shadowOf(start()).isStoppedBySelf());
	}

	@Test // indoor only without beacons stops listening after seven seconds
	public void indoorScanEndsAfterSevenSeconds() {
		bluetooth();
		prefs("indoor", "true", "outdoor", "false", "interval", "15");
		start();
		idle(6);
		assertEquals("[com.solbedex.ibeacon.detected]", listening());
		idle(2);
		assertEquals("[]", listening());
	}

	@Test // both use activity within three minutes of the counter, else scan and fall back to a fix
	public void bothChooseByIntervalAndCounter() {
		bluetooth();
		prefs("indoor", "true", "outdoor", "true", "interval", "30");
		start();
		assertEquals("[com.solbedex.activity.detected]", listening());
		// Eleven seconds closes the first activity window.
		idle(11);
		// 181 s is just past the three-minute limit, so the next start scans instead.
		app.getSharedPreferences("SolbeDexPrefs", 0).edit()
			.putLong("LastCounterTimestamp", System.currentTimeMillis() - 181000).commit();
		start();
		assertEquals("[com.solbedex.ibeacon.detected]", listening());
		// Eight seconds ends the scan with no beacon, which leads to a fix being asked for.
		idle(8);
		assertEquals("[]", listening());
		assertEquals("[GET alert 3.5 key-1]", fix(3.5));
	}

	private SolbedexNotifyService start() {
		// A fresh service each call, so state carries over only through the stored settings.
		return Robolectric.buildService(SolbedexNotifyService.class).create().startCommand(0, 1).get();
	}

	// The device side: the activity Play Services senses, handed to SolbedexActivityService
	private void activity(int type) {
		Intent result = new ActivityRecognitionResult(new DetectedActivity(type, 80)).putInto(new Intent());
		// Called directly, then the main looper runs what the handler queued there.
		Robolectric.buildService(SolbedexActivityService.class).create().get().onHandleIntent(result);
		ShadowLooper.idleMainLooper();
	}

	// The device side: a GPS fix within 20 m; returns what reached the back end
	private String fix(double latitude) {
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location(latitude));
		ShadowLooper.idleMainLooper();
		return received("latitude", "app_key");
	}

	private static Location location(double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setAccuracy(10f);
		return location;
	}

	private void bluetooth() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter.getDefaultAdapter().enable();
	}

	private void battery(int level, int status) {
		// Scale 100 makes the level a percentage; sticky, so a later registerReceiver(null,
		// filter) for this action returns it.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
			.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	private void prefs(String... pairs) {
		android.content.SharedPreferences.Editor editor = app.getSharedPreferences("SolbeDexPrefs", 0).edit();
		// Pairs must come in twos; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) editor.putString(pairs[i], pairs[i + 1]);
		editor.commit();
	}

	private static void idle(int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	// Actions of the receivers registered now
	private String listening() {
		List<String> actions = new ArrayList<String>();
		// Only each filter's first action is listed.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) actions.add(w.intentFilter.getAction(0));
		return actions.toString();
	}

	// Requests the stand-in received since the last call, with the named query values
	private String received(String... names) {
		List<String> requests = new ArrayList<String>();
		for (BackendServer.Request r : backend.received()) {
			StringBuilder one = new StringBuilder(r.method + " " + r.endpoint);
			// A name missing from the query shows as "null".
			for (String name : names) one.append(' ').append(r.query.get(name));
			requests.add(one.toString());
		}
		// received() is the server's live list, so clearing it makes each call return only new
		// requests.
		backend.received().clear();
		return requests.toString();
	}
}
