/*
 * Tests the start and stop path through the public SolbeDex calls and the two display activities.
 * start() runs SolbeDex.start() and then builds the start service from the intent it recorded,
 * because Robolectric does not run services by itself. The alarm it schedules, the stored
 * preferences and the receivers it registers are then checked, and SolbedexStopService is run the
 * same way to undo them. Play Services are installed before init in setUp, since a start without
 * them schedules nothing.
 */
package com.solbedex.logic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;

import com.google.gson.Gson;
import com.solbedex.SolbeDex;
import com.solbedex.async.GeoMessage;
import com.solbedex.service.SolbedexNotifyService;
import com.solbedex.service.SolbedexNotifyServiceReceiver;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartStopTest {
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		SolbeDex.init(app);
	}

	ServiceController<SolbedexStartService> start() {
		SolbeDex.start();
		Intent started = shadowOf(app).getNextStartedService();
		// getNextStartedService removes the entry it returns, so each start() call uses the intent
		// from its own SolbeDex.start().
		return Robolectric.buildService(SolbedexStartService.class, started).create().startCommand(0, 1);
	}

	ScheduledAlarm alarm() {
		// Null when no alarm is scheduled, which the offline and stop tests rely on.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	String pref(String key) {
		return app.getSharedPreferences("SolbeDexPrefs", 0).getString(key, null);
	}

	@Test
	public void startSetsRepeatingAlarmToTheNotifyReceiver() {
		SolbeDex.setOutdoorLocationService("true");
		SolbeDex.setUpdateInterval("120");
		SolbeDex.setUUID("E2C56DB5-DFFB");
		start();
		ScheduledAlarm a = alarm();
		// Outdoor only with 120 keeps 120 s, so the alarm repeats every 120000 ms.
		assertEquals(120000, a.getIntervalMs());
		assertEquals(SolbedexNotifyServiceReceiver.class.getName(),
				shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
		// The UUID is stored in lower case.
		assertEquals("e2c56db5-dffb", pref("uuids"));
		assertTrue(app.getSharedPreferences("SolbeDexPrefs", 0).getLong("LatestTimestamp", 0) > 0);
		// The start service registers for interval updates, which is how later interval changes
		// reach the alarm.
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("IntervalUpdateBroadcast")));
	}

	@Test
	public void intervalBroadcastResetsTheAlarm() {
		SolbeDex.setOutdoorLocationService("true");
		start();
		app.sendBroadcast(new Intent("IntervalUpdateBroadcast").putExtra("intervalUpdate", 60));
		ShadowLooper.idleMainLooper();
		// An update to 60 reschedules the alarm to 60 × 1000 ms.
		assertEquals(60000, alarm().getIntervalMs());
	}

	@Test
	public void stopCancelsTheAlarmAndStopsTheServices() {
		start();
		SolbeDex.stop();
		// The stop service is built from the intent SolbeDex.stop() recorded.
		Robolectric.buildService(SolbedexStopService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		assertNull(alarm());
		// Stops arrive in this order: the notify service first, then the start service.
		assertEquals(SolbedexNotifyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(SolbedexStartService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void intervalRule() {
		SolbeDex.setIndoorLocationService("true");
		SolbeDex.setUpdateInterval("120");
		start();
		// Indoor set with 120 is forced down to 15, both in the alarm and in the stored value.
		assertEquals(15000, alarm().getIntervalMs());
		assertEquals("15", pref("interval"));
		SolbeDex.setOutdoorLocationService("true");
		SolbeDex.setUpdateInterval("45");
		start();
		// After outdoor is also set, 45 becomes 30.
		assertEquals(30000, alarm().getIntervalMs());
		assertEquals("30", pref("interval"));
	}

	@Test
	public void offlineOrWithoutPlayServicesSetsNoAlarmUntilBothAreBack() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network the start schedules no alarm.
		shadowOf(cm).setDefaultNetworkActive(false);
		start().destroy(); // no receiver was registered, none to unregister
		assertNull(alarm());
		// Back online but without Play Services, still no alarm.
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
		shadowOf(cm).setDefaultNetworkActive(true);
		start().destroy();
		assertNull(alarm());
		// setUp installs Play Services again and calls init, after which a start schedules the
		// alarm.
		setUp();
		start();
		assertNotNull(alarm());
	}

	@Test
	public void notificationAndAlertDialogs() {
		app.getSharedPreferences("SolbeDexPrefs", 0).edit().putString("latitude", "1.5").putString("longitude", "2.5").commit();
		// Gson parses this single-quoted JSON because its default parsing is lenient about quotes.
		GeoMessage m = new Gson().fromJson("{'title':'Sale','message':'50%','latitude':'3.5','longitude':'4.5'}", GeoMessage.class);
		Intent i = new Intent().putParcelableArrayListExtra("GeoMessage", new ArrayList<GeoMessage>(Arrays.asList(m)));
		DisplayNotification n = Robolectric.buildActivity(DisplayNotification.class, i).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sale", shadowOf(d).getTitle().toString());
		assertEquals("OK", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// The positive button opens a maps address built from the stored 1.5,2.5 as the start and
		// the message's 3.5,4.5 as the destination.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("http://maps.google.com/maps?f=d&saddr=1.5,2.5&daddr=3.5,4.5&dirflg=w",
				shadowOf(n).getNextStartedActivity().getDataString());

		// Alert type 5: the positive button opens the Bluetooth settings.
		DisplayAlert a = Robolectric.buildActivity(DisplayAlert.class, new Intent().putExtra("type", 5)).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		// Alert type 2 shows no positive button.
		Robolectric.buildActivity(DisplayAlert.class, new Intent().putExtra("type", 2)).setup();
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
	}
}
