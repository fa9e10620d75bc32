/*
 * Drives the alarm receiver and SolbedexNotifyService under Robolectric to check when a tick
 * starts the service and which detection the service then runs. Each test sets SDK options through
 * SolbeDex, sets device state (Play Services package, sticky battery broadcast, Bluetooth LE,
 * network) and reads the outcome from registered receivers, location listeners, started services
 * and the wake lock. A receiver registered for one of the two actions below is taken as that
 * detection running.
 */
package com.solbedex.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.solbedex.SolbeDex;
import com.solbedex.ibeacon.service.IBeaconService;

import java.util.concurrent.TimeUnit;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
	Application app = RuntimeEnvironment.getApplication();
	static final String ACTIVITY = "com.solbedex.activity.detected", BEACON = "com.solbedex.ibeacon.detected";

	@Before
	public void setUp() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Installing this package lets the Play Services check pass.
		shadowOf(app.getPackageManager()).installPackage(gms);
		SolbeDex.init(app);
		battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
	}

	void battery(int level, int status) {
		// A sticky broadcast stays available to receivers registered later; scale 100 makes the
		// level a percentage.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	void bluetoothLe() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	SolbedexNotifyService notifyService() {
		return Robolectric.buildService(SolbedexNotifyService.class).create().startCommand(0, 1).get();
	}

	boolean listening(String action) {
		return shadowOf(app).hasReceiverForIntent(new Intent(action));
	}

	int locationListeners() {
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size();
	}

	String started() {
		// getNextStartedService removes what it returns, so each call sees only starts made since
		// the last one.
		Intent i = shadowOf(app).getNextStartedService();
		return i == null ? null : i.getComponent().getClassName();
	}

	/** Fires the alarm receiver with the default time zone set so that the local time is half past hour. */
	String tickAt(int hour) {
		// currentTimeMillis % 86400000 is the UTC time of day, so this offset puts local time at
		// hour:30; e.g. at 10:00 UTC (36000000 ms), tickAt(12) sets 43200000 + 1800000 - 36000000
		// = 9000000 ms, two and a half hours ahead, giving 12:30.
		TimeZone.setDefault(new SimpleTimeZone((int) (hour * 3600000L + 1800000 - System.currentTimeMillis() % 86400000), "t"));
		new SolbedexNotifyServiceReceiver().onReceive(app, new Intent());
		return started();
	}

	@Test
	public void tickWithoutRegistrationRegisters() {
		// AsyncTasks now run inside execute(), so the registration has finished when onReceive
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		long before = System.currentTimeMillis();
		new SolbedexNotifyServiceReceiver().onReceive(app, new Intent());
		android.content.SharedPreferences p = app.getSharedPreferences("SolbeDexPrefs", 0);
		assertTrue(p.getString("regID", "").startsWith("APA91"));
		assertEquals(SolbedexNotifyServiceReceiver.getAppVersion(app), p.getInt("appVersion", -1));
		// 172800000 ms is 48 hours, so the stored id expires no sooner than two days after the
		// tick.
		assertTrue(p.getLong("onServerExpirationTimeMs", 0) >= before + 172800000L);
	}

	@Test
	public void silenceHoursOfflineRuleAndWakeLock() {
		TimeZone zone = TimeZone.getDefault();
		// With an id stored a tick can start the service; without one it registers instead.
		SolbedexNotifyServiceReceiver.storeRegistrationId(app, "reg-1");
		String notify = SolbedexNotifyService.class.getName();
		// default silence 23 to 5 crosses midnight
		assertEquals(notify, tickAt(12));
		// The wake lock taken by the tick stays held until the notify service is destroyed.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld()); // until the service ends
		notifyService().onDestroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertNull(tickAt(23));
		assertNull(tickAt(2));
		assertEquals(notify, tickAt(6));
		// In a plain 9-to-17 window 12:30 is silent but 9:30 is not, as isSilenceTime leaves both
		// bounds out when start is below stop.
		SolbeDex.setSilenceTimeStart("9");
		SolbeDex.setSilenceTimeStop("17");
		assertNull(tickAt(12));
		assertEquals(notify, tickAt(9));
		// Without an active network a tick starts nothing, even outside silence hours.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(tickAt(9));
		TimeZone.setDefault(zone);
	}

	@Test
	public void outdoorOnlyStartsActivityRecognition() {
		SolbeDex.setOutdoorLocationService("true");
		notifyService();
		assertTrue(listening(ACTIVITY));
		assertFalse(listening(BEACON));
	}

	@Test
	public void batteryModeAndSettingRule() {
		SolbeDex.setIndoorLocationService("true");
		bluetoothLe();
		// At 4% discharging, and then while charging, beacon detection does not start; dev mode
		// lifts that rule.
		battery(4, BatteryManager.BATTERY_STATUS_DISCHARGING);
		notifyService();
		assertFalse(listening(BEACON));
		battery(80, BatteryManager.BATTERY_STATUS_CHARGING);
		notifyService();
		assertFalse(listening(BEACON));
		SolbeDex.setDevMode("true");
		SolbeDex.setUpdateInterval("15");
		notifyService();
		assertTrue(listening(BEACON));
		assertEquals(IBeaconService.class.getName(), started());
		SolbeDex.setIndoorLocationService("false");
		SolbeDex.setOutdoorLocationService("false");
		assertTrue(shadowOf(notifyService()).isStoppedBySelf());
	}

	@Test
	public void indoorAndOutdoorChooseByIntervalAndCounter() {
		SolbeDex.setIndoorLocationService("true");
		SolbeDex.setOutdoorLocationService("true");
		SolbeDex.setUpdateInterval("60");
		bluetoothLe();
		notifyService(); // no run stored yet: activity recognition
		assertTrue(listening(ACTIVITY));
		assertFalse(listening(BEACON));
		// A last run 200000 ms ago, 3 min 20 s, is what moves the choice from activity recognition
		// to beacons.
		app.getSharedPreferences("SolbeDexPrefs", 0).edit().putLong("LastCounterTimestamp", System.currentTimeMillis() - 200000).commit();
		notifyService(); // last run over three minutes ago: beacons at once
		assertTrue(listening(BEACON));
		assertEquals(IBeaconService.class.getName(), started());
	}

	@Test
	public void activityResultStartsLocationUpdates() {
		SolbeDex.setOutdoorLocationService("true");
		SolbeDex.setMotionFilter("still");
		notifyService();
		SolbedexActivityService recognizer = Robolectric.buildService(SolbedexActivityService.class).create().get();
		// Confidence 70 sends the activity broadcast and 49 sends none, so the cut-off lies
		// between the two.
		recognizer.onHandleIntent(new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.STILL, 70)).putInto(new Intent()));
		Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("still", sent.getStringExtra("activityName"));
		ShadowLooper.idleMainLooper();
		assertTrue(locationListeners() > 0);
		int count = shadowOf(app).getBroadcastIntents().size();
		recognizer.onHandleIntent(new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.STILL, 49)).putInto(new Intent()));
		assertEquals(count, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void motionFilterRule() {
		SolbeDex.setOutdoorLocationService("true");
		SolbeDex.setMotionFilter("driving|cycling");
		SolbedexNotifyService s = notifyService();
		// on_bicycle matches cycling and asks for a fix; on_foot matches nothing in the filter and
		// ends activity recognition.
		s.onSolbedexActivityReceiver.onReceive(app, new Intent(ACTIVITY).putExtra("activityName", "on_bicycle"));
		assertTrue(locationListeners() > 0);
		s.onSolbedexActivityReceiver.onReceive(app, new Intent(ACTIVITY).putExtra("activityName", "on_foot"));
		assertFalse(listening(ACTIVITY));
		SolbeDex.setMotionFilter(""); // too short: walking
		s = notifyService();
		s.onSolbedexActivityReceiver.onReceive(app, new Intent(ACTIVITY).putExtra("activityName", "still"));
		assertFalse(listening(ACTIVITY));
	}

	@Test
	public void timeoutsEndDetectionAndFallBackToLocation() {
		SolbeDex.setIndoorLocationService("true");
		SolbeDex.setOutdoorLocationService("true");
		SolbeDex.setUpdateInterval("15");
		bluetoothLe();
		notifyService();
		assertTrue(listening(BEACON));
		// Seven seconds of main-looper time end beacon detection and start location updates;
		// activity recognition run alone is gone after ten.
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		assertFalse(listening(BEACON));
		assertTrue(locationListeners() > 0);
		SolbeDex.setIndoorLocationService("false");
		notifyService();
		assertTrue(listening(ACTIVITY));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertFalse(listening(ACTIVITY));
	}
}
