package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.solbedex.logic.SolbedexStartService;
import com.solbedex.service.SolbedexNotifyServiceReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Part 003 as a host app uses it: its settings in SolbeDexPrefs, SolbedexStartService started, the
 * alarm fired once. Run: mvn -B -q test -pl 003_solbedex -am -Dtest=Part003Example
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Part003Example {

	@Test
	public void startAndFireAlarmOnce() {
		Application app = RuntimeEnvironment.getApplication();
		// The device: Play Services installed (Robolectric's default network is online)
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// A Play Services package must be present on the device.
		shadowOf(app.getPackageManager()).installPackage(gms);

		// The host app writes part 003's settings
		app.getSharedPreferences("SolbeDexPrefs", 0).edit()
			.putString("updateIntervalSeconds", "300")
			.putString("dev_mode", "no")
			.putString("motion_filter", "walking|driving")
			.putString("silence_start", "23")
			.putString("silence_stop", "6")
			.putString("business_key", "my-business-key")
			.putString("tags", "coffee,shoes")
			.commit();

		// Android: the host's startService creates the service and hands it the start
		SolbedexStartService start = Robolectric.buildService(SolbedexStartService.class).create().startCommand(0, 1).get();
		ShadowAlarmManager.ScheduledAlarm alarm =
			shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// Prints whether the alarm wakes the device, its interval and target, and whether the
		// start service stopped itself.
		System.out.println("Start: repeating alarm (RTC_WAKEUP=" + (alarm.getType() == AlarmManager.RTC_WAKEUP)
			+ ") every " + alarm.getIntervalMs() + " ms to " + fired.getComponent().getShortClassName()
			+ "; SolbedexStartService stopped itself: " + shadowOf(start).isStoppedBySelf());

		// Android: the alarm goes off once; the registration it asks for answers afterwards
		List<Runnable> background = new ArrayList<Runnable>();
		// Tasks are queued, not run, so the tick sees no registration id yet.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		new SolbedexNotifyServiceReceiver().onReceive(app, fired);
		Intent started = shadowOf(app).getNextStartedService();
		System.out.println("Alarm tick: no registration id yet, started "
			+ (started == null ? "nothing" : started.getComponent().getShortClassName())
			+ "; background tasks asked for: " + background.size());
		// Running the queued registration stores the id the next tick will use.
		background.forEach(Runnable::run);
		System.out.println("Registration stored for the next tick: "
			+ app.getSharedPreferences("SolbeDexPrefs", 0).getString("regID", "(none)"));
	}
}
