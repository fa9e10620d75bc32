/*
 * Plays a host app through the public SolbeDex calls and prints each step instead of asserting
 * anything. It sets the options, runs the start service that schedules the alarm, fires the alarm
 * until the notify service is started, then feeds in an activity result and a GPS fix. Last it
 * prints the stored coordinates and the requests the local server received. Robolectric only
 * records service starts, so each service is built by hand from the intent that was recorded for
 * it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;

import backend.BackendServer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.solbedex.SolbeDex;
import com.solbedex.logic.SolbedexStartService;
import com.solbedex.service.SolbedexActivityService;
import com.solbedex.service.SolbedexNotifyService;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** Plays the host app and the device around part 001 and prints what its classes did. */
@RunWith(RobolectricTestRunner.class)
public class Part001Example {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("SolbeDexPrefs", 0);
		BackendServer backend = BackendServer.start(0);
		// The SDK sends its requests to this server through the property, which is how they appear
		// in backend.received() at the end.
		System.setProperty("solbedex.api.url", backend.baseUrl());
		// The device: Play Services installed, battery at 80 %
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
			.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

		// The host app
		SolbeDex.init(app);
		SolbeDex.setApiKey("demo-key");
		SolbeDex.setIndoorLocationService("false");
		SolbeDex.setOutdoorLocationService("true");
		SolbeDex.setUpdateInterval("120");
		SolbeDex.setMotionFilter("walking");
		SolbeDex.setSilenceTimeStart("0"); // start = stop: no silence hours
		SolbeDex.setSilenceTimeStop("0");
		SolbeDex.start();

		// SolbeDex.start() only records a start intent; building the service from that intent runs
		// it and schedules the repeating alarm.
		Robolectric.buildService(SolbedexStartService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		System.out.println("SolbedexStartService: interval " + prefs.getString("interval", "") + " s, repeating alarm every "
			+ alarm.interval + " ms to " + shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());

		// The alarm fires (the first tick registers with GCM; the service starts once an id is stored)
		Intent notify = null;
		// At most two ticks: the first may only register, and the loop stops as soon as a service
		// start has been recorded.
		for (int tick = 1; notify == null && tick <= 2; tick++) {
			// Sending the alarm's PendingIntent does what the alarm manager would do when the
			// alarm fires.
			alarm.operation.send();
			ShadowLooper.idleMainLooper();
			drain();
			notify = shadowOf(app).getNextStartedService();
			System.out.println("Alarm tick " + tick + ": SolbedexNotifyServiceReceiver stored regID "
				+ prefs.getString("regID", "") + (notify == null ? "" : ", started " + notify.getComponent().getShortClassName()));
		}
		Robolectric.buildService(SolbedexNotifyService.class, notify).create().startCommand(0, 1);
		// Prints the receivers the notify service registered; filters with no actions are skipped
		// so that getAction(0) has a value.
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
			if (receiver.getIntentFilter().countActions() > 0) System.out.println("Registered " + receiver.getBroadcastReceiver().getClass().getSimpleName()
				+ " for " + receiver.getIntentFilter().getAction(0));

		// Play Services report walking; then the GPS gives a fix
		Robolectric.buildIntentService(SolbedexActivityService.class, new ActivityRecognitionResult(
			new DetectedActivity(DetectedActivity.ON_FOOT, 80)).putInto(new Intent(app, SolbedexActivityService.class))).handleIntent();
		ShadowLooper.idleMainLooper();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast sent is the activity broadcast, and it carries the activity's name.
		System.out.println("SolbedexActivityService broadcast " + sent.get(sent.size() - 1).getStringExtra("activityName"));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.8584);
		fix.setLongitude(2.2945);
		fix.setAccuracy(12);
		fix.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		// Waits for the background report request, so the server has it before the print.
		drain();
		System.out.println("LocationUpdateCallback stored " + prefs.getString("latitude", "") + "," + prefs.getString("longitude", ""));
		System.out.println("Back end stand-in received: " + backend.received());
		backend.stop();
	}

	// Waits until every AsyncTask executed so far is done
	private static void drain() throws Exception {
		FutureTask<Void> last = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		last.get(30, TimeUnit.SECONDS);
	}
}
