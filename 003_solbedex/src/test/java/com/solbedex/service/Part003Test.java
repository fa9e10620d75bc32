/*
 * Runs part 003's start service, alarm receiver, notify and activity services under Robolectric,
 * with AsyncTasks held in a list until runBackground() runs them, so a test can check state before
 * and after a background registration or report. device() sets the shared starting state: Play
 * Services installed, battery at half, activity-recognition updates cleared, and preferences whose
 * silence window begins the hour after the current one. Helpers play the parts Robolectric leaves
 * to the caller: firing the alarm receiver, building and running the started activity service, and
 * sending the battery broadcast.
 */
package com.solbedex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Parcel;

import backend.BackendServer;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.solbedex.async.GeoAlert;
import com.solbedex.logic.SolbedexStartService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

/** Part 003: start, alarm tick, notify service (to the back end stand-in), GeoAlert. */
@RunWith(RobolectricTestRunner.class)
public class Part003Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("SolbeDexPrefs", 0);
	/**
	 * Read when the test instance is made; the silence windows below are placed relative to it.
	 */
	private final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private final List<Runnable> background = new ArrayList<Runnable>(); // AsyncTasks, run when the test says

	@Before
	public void device() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
		// AsyncTask.execute now only appends to background.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// UPDATES is static and outlives a test, so it is emptied here to count requests from
		// zero.
		ActivityRecognitionClient.UPDATES.clear();
		prefs.edit().putString("updateIntervalSeconds", "60").putString("dev_mode", "no")
			.putString("silence_start", "" + (hour + 1) % 24).putString("silence_stop", "" + (hour + 2) % 24)
			.putString("motion_filter", "walking|driving").putString("business_key", "biz-1")
			.putString("tags", "shoes").commit();
	}

	@Test
	public void startSetsRepeatingAlarmAndStops() {
		SolbedexStartService service = Robolectric.buildService(SolbedexStartService.class).create().startCommand(0, 1).get();
		ShadowAlarmManager.ScheduledAlarm alarm =
			shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// updateIntervalSeconds "60" becomes a 60000 ms repeat.
		assertEquals(60000, alarm.getIntervalMs());
		assertEquals(SolbedexNotifyServiceReceiver.class.getName(),
			shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void alarmTickRegistersThenStartsNotifyServiceUnderWakeLock() throws Exception {
		// Without a regID the tick starts nothing and only queues the registration.
		assertNull("no id yet", tick());
		runBackground(); // the registration answers after the tick
		assertTrue(prefs.getString("regID", "").startsWith("APA91"));
		assertEquals(SolbedexNotifyService.class.getName(), tick());
		assertTrue("held while the service works", ShadowPowerManager.getLatestWakeLock().isHeld());
		Robolectric.buildService(SolbedexNotifyService.class).create().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void teardownAfterSevenSecondsRemovesActivityUpdates() {
		Robolectric.buildService(SolbedexNotifyService.class).create().startCommand(0, 1);
		// One entry for the updates the started service requested.
		assertEquals(1, ActivityRecognitionClient.UPDATES.size());
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		assertTrue(ActivityRecognitionClient.UPDATES.isEmpty());
	}

	@Test
	public void alarmTickStartsNothingOfflineWithoutPlayServicesOrInSilenceAndRenewsExpiredId() throws Exception {
		tick();
		runBackground();
		String regID = prefs.getString("regID", "");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull("offline", tick());
		shadowOf(cm).setActiveNetworkInfo(online);
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
		assertNull("no Play Services", tick());
		// device() restores the Play Services package and rewrites its preferences but leaves
		// regID in place.
		device();
		// A start of hour-1 (mod 24) with stop at hour+2 puts the current hour inside a window
		// that may wrap: at hour 0 it runs from 23 to 2.
		prefs.edit().putString("silence_start", "" + (hour + 23) % 24).commit();
		assertNull("silence hours", tick());
		device();
		// An expiry of 1 ms after the epoch is long past, so the tick starts nothing and queues a
		// new registration.
		prefs.edit().putLong("onServerExpirationTimeMs", 1).commit();
		assertNull("expired", tick());
		runBackground();
		assertNotEquals(regID, prefs.getString("regID", ""));
	}

	@Test
	public void silenceHoursWrapMidnightWithBoundsSilentButNotInPlainWindow() throws Exception {
		Method silent = SolbedexNotifyServiceReceiver.class.getDeclaredMethod("isSilenceTime", int.class, int.class, int.class);
		silent.setAccessible(true);
		// Each row is hour, start, stop, silent: when start is above stop the window wraps
		// midnight and both bounds are silent; when start is below stop only hours strictly
		// between are.
		int[][] hourStartStopSilent = {{23, 22, 6, 1}, {3, 22, 6, 1}, {22, 22, 6, 1}, {6, 22, 6, 1}, {12, 22, 6, 0},
			{12, 9, 17, 1}, {9, 9, 17, 0}, {17, 9, 17, 0}, {20, 9, 17, 0}};
		for (int[] c : hourStartStopSilent) {
			assertEquals(c[0] + " in " + c[1] + "-" + c[2], c[3] == 1,
				silent.invoke(new SolbedexNotifyServiceReceiver(), c[0], c[1], c[2]));
		}
	}

	@Test
	public void matchingActivityReportsOneFixToBackend() throws Exception {
		BackendServer backend = BackendServer.start(0);
		System.setProperty("solbedex.api.url", backend.baseUrl());
		try {
			prefs.edit().putString("regID", "reg-1").commit();
			Robolectric.buildService(SolbedexNotifyService.class).create().startCommand(0, 1);
			// IN_VEHICLE matches "driving" in the filter device() set.
			detect(DetectedActivity.IN_VEHICLE);
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(52.5);
			fix.setLongitude(13.25);
			fix.setAccuracy(8f);
			fix.setSpeed(12.5f);
			// The fix reaches the listener the service registered on the main looper, hence the
			// idle before runBackground sends the queued report.
			shadowOf(lm).simulateLocation(fix);
			ShadowLooper.idleMainLooper();
			runBackground();
			assertEquals("52.5", prefs.getString("latitude", null));
			assertEquals(1, backend.received().size());
			Map<String, String> q = backend.received().get(0).query;
			assertEquals("GET alert", backend.received().get(0).method + " " + backend.received().get(0).endpoint);
			// Tags and business_key come from device(), regID from this test, the rest from the
			// fix.
			assertEquals("52.5 13.25 shoes reg-1 8.0 true 12.5 biz-1", q.get("latitude") + " " + q.get("longitude") + " "
				+ q.get("tags") + " " + q.get("registration") + " " + q.get("accuracy") + " " + q.get("gps") + " "
				+ q.get("speed") + " " + q.get("app_key"));
		} finally {
			// In finally so the server stops and the property is cleared even when an assertion
			// fails.
			backend.stop();
			System.clearProperty("solbedex.api.url");
		}
	}

	@Test
	public void batteryLowOrChargingStopsUnlessDevMode() {
		battery(5, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertTrue("low", stopsAtOnce());
		battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
		assertTrue("charging", stopsAtOnce());
		prefs.edit().putString("dev_mode", "yes").commit();
		// In dev mode even 5% while charging keeps the service running.
		battery(5, BatteryManager.BATTERY_STATUS_CHARGING);
		assertFalse("dev mode", stopsAtOnce());
	}

	@Test
	public void motionFilterTakesFriendlyNamesAndFallsBackToOnFoot() throws Exception {
		// Filter words map to activities: walking to ON_FOOT, driving to IN_VEHICLE, cycling to
		// ON_BICYCLE; "walk" is no known word and falls back to ON_FOOT.
		assertTrue(locates("walking|driving", DetectedActivity.ON_FOOT));
		assertFalse(locates("walking|driving", DetectedActivity.STILL));
		assertTrue(locates("cycling", DetectedActivity.ON_BICYCLE));
		assertFalse(locates("cycling", DetectedActivity.RUNNING));
		assertTrue(locates("walk", DetectedActivity.ON_FOOT));
		assertFalse(locates("walk", DetectedActivity.IN_VEHICLE));
	}

	@Test
	public void geoAlertTravelsThroughParcelUnchanged() {
		Parcel in = Parcel.obtain();
		// Six strings then the id, read in this order and written back in the same order, so the
		// round trip keeps every value.
		for (String s : new String[] {"Sale", "http://l", "d", "http://i", "52.5", "13.25"}) in.writeString(s);
		in.writeInt(7);
		in.setDataPosition(0);
		Parcel out = Parcel.obtain();
		GeoAlert.CREATOR.createFromParcel(in).writeToParcel(out, 0);
		out.setDataPosition(0);
		GeoAlert a = GeoAlert.CREATOR.createFromParcel(out);
		assertEquals("Sale http://l d http://i 52.5 13.25 7", a.title + " " + a.link + " " + a.description + " "
			+ a.imageurl + " " + a.geofence_latitude + " " + a.geofence_longitude + " " + a.notification_id);
	}

	// Fires the alarm once; the class name of the service it started, or null
	private String tick() {
		new SolbedexNotifyServiceReceiver().onReceive(app, new Intent());
		Intent started = shadowOf(app).getNextStartedService();
		return started == null ? null : started.getComponent().getClassName();
	}

	private void battery(int level, int status) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
			.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	private boolean stopsAtOnce() {
		// True only if the service called stopSelf during onStartCommand.
		return shadowOf(Robolectric.buildService(SolbedexNotifyService.class).create().startCommand(0, 1).get()).isStoppedBySelf();
	}

	// Plays the device: the detected activity goes to the PendingIntent the service requested updates for
	private void detect(int type) throws Exception {
		// FLAG_NO_CREATE returns the PendingIntent the service already made, or null if it made
		// none, in which case send throws NullPointerException.
		PendingIntent requested = PendingIntent.getService(app, 0, new Intent(app, SolbedexActivityService.class),
			PendingIntent.FLAG_NO_CREATE);
		requested.send(app, 0, new ActivityRecognitionResult(new DetectedActivity(type, 90)).putInto(new Intent()));
		// Robolectric only records the service start, so the intent service is built from that
		// intent and its handler run by hand.
		Robolectric.buildIntentService(SolbedexActivityService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		ShadowLooper.idleMainLooper();
	}

	// Whether the activity made the service ask for a fix; the service then times out after seven seconds
	private boolean locates(String filter, int type) throws Exception {
		prefs.edit().putString("motion_filter", filter).commit();
		Robolectric.buildService(SolbedexNotifyService.class).create().startCommand(0, 1);
		int before = shadowOf(lm).getLocationUpdateListeners().size();
		detect(type);
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		return shadowOf(lm).getLocationUpdateListeners().size() > before;
	}

	private void runBackground() {
		// Runs the queued tasks in order, then empties the list so none runs twice.
		background.forEach(Runnable::run);
		background.clear();
	}
}
