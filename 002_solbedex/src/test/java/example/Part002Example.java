package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.solbedex.SolbeDex;
import com.solbedex.logic.SolbedexStartService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Part 002's start: the host app configures and starts the SDK; this class also plays the part of
 * Android that Robolectric leaves to its caller (creating the started service, firing the alarm).
 */
@RunWith(RobolectricTestRunner.class)
public class Part002Example {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The device: Play Services installed (Robolectric's device is online by default).
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// A Play Services package must be present on the device.
		shadowOf(app.getPackageManager()).installPackage(gms);

		// The host app.
		SolbeDex.init(app);
		SolbeDex.setApiKey("demo-key");
		SolbeDex.setOutdoorLocationService("true");
		SolbeDex.setIndoorLocationService("false");
		SolbeDex.setUpdateInterval("120");
		SolbeDex.setMotionFilter("walking|driving");
		SolbeDex.setSilenceTimeStart("3"); // equal start and stop: no silence hours
		SolbeDex.setSilenceTimeStop("3");
		SolbeDex.start();

		// Android: create the service that start() asked for.
		Intent started = shadowOf(app).getNextStartedService();
		System.out.println("start() started:  " + started.getComponent().getClassName());
		// The started intent is passed through, so the service sees what start() sent.
		Robolectric.buildService(SolbedexStartService.class, started).create().startCommand(0, 1);

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// peek leaves the alarm scheduled.
		ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		Intent target = shadowOf(alarm.operation).getSavedIntent();
		// Prints the type, the interval in seconds, the delay to the first trigger rounded to
		// whole seconds, and the class the alarm targets.
		System.out.println("alarm set:        " + (alarm.type == AlarmManager.RTC_WAKEUP ? "RTC_WAKEUP" : alarm.type)
				+ ", repeating every " + alarm.getIntervalMs() / 1000 + " s, first in "
				+ Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0) + " s, to " + target.getComponent().getClassName());
		System.out.println("stored interval:  " + app.getSharedPreferences("SolbeDexPrefs", 0).getString("interval", null));

		// Android: fire the alarm once; the GCM registration runs at once instead of in the background.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Instantiates the receiver named by the alarm's intent by reflection, so that class needs
		// an accessible no-argument constructor.
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(target.getComponent().getClassName()).getDeclaredConstructor().newInstance();
		receiver.onReceive(app, target);
		System.out.println("tick registered:  " + app.getSharedPreferences("SolbeDexPrefs", 0).getString("regID", "(none)"));
		// Printed as "(nothing)" when the tick started no service.
		Intent tick = shadowOf(app).getNextStartedService();
		System.out.println("tick started:     " + (tick == null ? "(nothing)" : tick.getComponent().getClassName()));
	}
}
