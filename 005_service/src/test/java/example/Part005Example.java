/*
 * Runs the SDK's outdoor-only path as a host app would against the loopback BackendServer.
 * Settings go in through SolbeDex before start(), and the start service then schedules a repeating
 * alarm. Each alarm tick is handed to SolbedexNotifyServiceReceiver, and a walking activity and a
 * GPS fix end in a report to the back end. Robolectric runs no started service, alarm or queued
 * AsyncTask on its own, so the test starts, fires and drains each one itself.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;

import backend.BackendServer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.solbedex.SolbeDex;
import com.solbedex.logic.SolbedexStartService;
import com.solbedex.service.SolbedexActivityService;
import com.solbedex.service.SolbedexNotifyService;
import com.solbedex.service.SolbedexNotifyServiceReceiver;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** Part 005's service as a host app starts it: settings, start, alarm ticks, an activity and a fix. */
@RunWith(RobolectricTestRunner.class)
public class Part005Example {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws Exception {
		BackendServer backend = BackendServer.start(0);
		System.setProperty("solbedex.api.url", backend.baseUrl());
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// With this package installed, GooglePlayServicesUtil reports SUCCESS, so the activity
		// client's connect() calls onConnected rather than onConnectionFailed.
		shadowOf(app.getPackageManager()).installPackage(gms);
		// A battery level of 80 of 100 with no charging status, because a charging or nearly empty
		// battery would make the notify service skip its work.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
			.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

		SolbeDex.init(app);
		SolbeDex.setApiKey("demo-key");
		SolbeDex.setIndoorLocationService("false"); // outdoor only: activity recognition, then a fix
		SolbeDex.setOutdoorLocationService("true");
		SolbeDex.setMotionFilter("walking");
		SolbeDex.setSilenceTimeStart("0"); // start = stop: no silence hours
		SolbeDex.setSilenceTimeStop("0");
		SolbeDex.start();

		// start() only records an intent for SolbedexStartService, so the test builds that service
		// from the intent and runs onStartCommand itself.
		Robolectric.buildService(SolbedexStartService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getNextScheduledAlarm();
		System.out.println("alarm set: every " + alarm.getIntervalMs() + " ms -> " + shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());

		// Firing the alarm: the first tick registers with GCM (stand-in), the next starts the service
		for (int tick = 1; tick <= 2; tick++) {
			// The alarm never fires under Robolectric, so each tick hands its saved intent
			// straight to the receiver.
			new SolbedexNotifyServiceReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
			drain();
			Intent started = shadowOf(app).getNextStartedService();
			// This needs a stored regID of at least five characters, because substring on the "-"
			// default would throw.
			System.out.println("after alarm tick " + tick + ": regID " + app.getSharedPreferences("SolbeDexPrefs", 0).getString("regID", "-")
				.substring(0, 5) + "..., service started: " + (started == null ? "none" : started.getComponent().getShortClassName()));
			if (started == null) continue;
			System.out.println("  runs part 005's copy: " + SolbedexNotifyService.class.getResource("SolbedexNotifyService.class"));
			// The started intent is run by hand, and the receivers it registers are listed next.
			Robolectric.buildService(SolbedexNotifyService.class, started).create().startCommand(0, 1);
			for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
				System.out.println("  receiver " + w.broadcastReceiver.getClass().getSimpleName() + " listens for " + w.intentFilter.getAction(0));
		}

		// The device side: Play Services senses walking; then a GPS fix arrives
		Intent result = new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.ON_FOOT, 90)).putInto(new Intent());
		Robolectric.buildService(SolbedexActivityService.class, result).create().startCommand(0, 2);
		// Every looper is idled, not only the main one, so messages posted off the main thread are
		// delivered before the main looper runs.
		for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
		ShadowLooper.idleMainLooper();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.52); fix.setLongitude(13.405); fix.setAccuracy(8f);
		// This is an 8 m GPS fix, and simulateLocation delivers it to any listener the service
		// registered with LocationManager.
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		// The report goes out on an AsyncTask, so the test drains the executor before reading
		// received().
		drain();
		System.out.println("activity on_foot, fix 52.52,13.405 -> back end received: " + backend.received());
		backend.stop();
	}

	// Bounded wait until every AsyncTask executed so far is done
	private static void drain() throws Exception {
		// The executor runs tasks one at a time in order, so this no-op finishes only after every
		// task queued before it. get gives up with a TimeoutException after 30 seconds.
		FutureTask<Void> last = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		last.get(30, TimeUnit.SECONDS);
	}
}
