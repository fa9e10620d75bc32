/*
 * Service that, when started, checks for a network and Google Play services, reads the indoor,
 * outdoor and interval settings, and schedules a repeating wake-up alarm that broadcasts to
 * SolbedexNotifyServiceReceiver. It saves the chosen interval and a start time to SolbeDexPrefs
 * and registers IntervalUpdateReceiver, which can later replace the alarm using the static
 * interval and alarmIntent fields. The Bluetooth and mode checks only write logs.
 * SolbedexStopService cancels the same alarm and stops this service, whose onDestroy unregisters
 * the receiver.
 */
package com.solbedex.logic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.solbedex.util.ConfigReader;
import com.solbedex.service.SolbedexNotifyServiceReceiver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Calendar;
import java.util.Date;

public class SolbedexStartService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		// context is set here, before onStartCommand, which reads settings and system services
		// through it.
		context = this;
	}

	@Override
	public void onDestroy() {
		// The flag guards the unregister, since the receiver is registered only when startup was
		// not disabled.
		if (intervalReceiverRegistered) {
			unregisterReceiver(intervalReceiver);
			intervalReceiverRegistered = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private BroadcastReceiver intervalReceiver = new IntervalUpdateReceiver(
			this);
	private boolean intervalReceiverRegistered = false;

	private static String indoorSetting, outdoorSetting;
	private Context context;
	private static boolean disabled = false;
	public AlarmManager alarmManager = null;
	/**
	 * Static so that IntervalUpdateReceiver can reuse the same PendingIntent when rescheduling.
	 */
	public static PendingIntent alarmIntent = null;
	/**
	 * Alarm period in seconds, also overwritten by IntervalUpdateReceiver.
	 */
	static int interval;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reset on each start so an earlier failed start does not block this one; either check
		// below can set it again.
		disabled = false;

		ConnectionChecker check = new ConnectionChecker(getApplicationContext());
		boolean connection_status = check.isConnected();

		if (connection_status == false) {
			Log.e("SolbedexStartService",
					"No working Internet connection... Not proceeding...");
			disabled = true;
		}

		// Getting the Google Play services availability
		boolean isGooglePlayServicesEnabled = false;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		if (resultCode != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.isUserRecoverableError(resultCode);
		} else {
			isGooglePlayServicesEnabled = true;
		}

		if (isGooglePlayServicesEnabled == false) {
			Log.e("SolbedexStartService",
					"Google Play Services are not enabled... Please check your configuration.");
			disabled = true;
		}

		// When disabled, no alarm or receiver is set up, but the service still returns
		// START_STICKY.
		if (!disabled) {

			// An empty stored value is treated as 'false' and logged.
			indoorSetting = ConfigReader.getStringPreference(context, "indoor");
			if (indoorSetting.length() <= 0) {
				indoorSetting = "false";
				Log.w("SolbedexStartService",
						"You missed to call setIndoorLocation()... Default is 'false'" );
			}

			outdoorSetting = ConfigReader.getStringPreference(context, "outdoor");
			if (outdoorSetting.length() <= 0) {
				outdoorSetting = "false";
				Log.w("SolbedexStartService",
						"You missed to call setOutdoorLocation()... Default is 'false'" );
			}

			// Let's check whether Bluetooth LE is available or not and will let
			// the user know whether activated or not
			int android_version = Build.VERSION.SDK_INT;

			// The Bluetooth checks only log warnings; they change nothing that follows.
			if (android_version >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

				boolean bluetoothAvailable = false;
				// Use this check to determine whether BLE is supported on the
				// device.
				if (!getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_BLUETOOTH_LE)) {
					Log.e("SolbedexStartService",
							"Bluetooth LE not supported by this device");
					bluetoothAvailable = false;
				} else {
					final BluetoothManager bluetoothManager = (BluetoothManager) context
							.getSystemService(Context.BLUETOOTH_SERVICE);

					final BluetoothAdapter bluetoothAdapter = bluetoothManager
							.getAdapter();
					// Checks whether Bluetooth is enabled.
					if (bluetoothAdapter.isEnabled()) {
						bluetoothAvailable = true;
					} else {
						bluetoothAvailable = false;
					}
				}

				if (bluetoothAvailable == false) {
					Log.w("SolbedexStartService",
							"Bluetooth not activated!" );
				}

			} else {
				if (indoorSetting.equals("true")) {
					Log.w("SolbedexStartService",
							"Your phone is not compatible with Bluetooth LTE" );
				}
			}

			Log.i("SolbedexStartService", "Starting SolbeDex service ...");

			// The interval setting is parsed with 30 passed as the default.
			int interval_int = ConfigReader.parseIntOrDefault(
					ConfigReader.getStringPreference(getApplicationContext(), "interval"), 30);

			int intervalUpdate;

			// Indoor-only mode gives 15 seconds whatever is configured; otherwise values under 60
			// become 30, so a configured 45 gives 30 and 120 gives 120.
			if (indoorSetting.equals("true") && outdoorSetting.equals("false")) {
				// if only indoor, then use 15 seconds
				intervalUpdate = 15;
			} else {
				// otherwise anything below 60 seconds falls back to 30 seconds
				if (interval_int < 60) {
					intervalUpdate = 30;
				} else {
					intervalUpdate = interval_int;
				}
			}

			interval = intervalUpdate;

			// The chosen interval and the start time in epoch milliseconds go to SolbeDexPrefs,
			// the same file DisplayNotification reads.
			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("interval", String.valueOf(interval));
			editor.apply();

			SharedPreferences settings2 = context.getSharedPreferences(
					"SolbeDexPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor2 = settings2.edit();
			Date now = new Date();
			long unixTime = now.getTime();
			editor2.putLong("LatestTimestamp", unixTime);
			editor2.apply();

			// Mode only decides which log line is written.
			String mode = ConfigReader.getStringPreference(context, "mode");

			if (mode.length() <= 0) {
				mode = "false";
			}

			if (mode.equals("true")) {
				Log.i("SolbedexStartService", "Dev Mode is ON");
			} else {
				Log.i("SolbedexStartService", "Dev Mode is OFF");
			}

			Log.i("SolbedexStartService", "Android SDK Version: 2.6");

			alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			Intent notifyIntent = new Intent(context,
					SolbedexNotifyServiceReceiver.class);

			// Request code 0 and the same receiver target make this PendingIntent equal to the
			// ones built by IntervalUpdateReceiver and SolbedexStopService, so their cancel calls
			// hit this alarm; FLAG_UPDATE_CURRENT keeps a single PendingIntent and refreshes its
			// extras.
			alarmIntent = PendingIntent.getBroadcast(context, 0,
					notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Calendar cal = Calendar.getInstance();
			// The first run comes one second from now, then every interval seconds converted to
			// milliseconds (30 gives 30000), and the repeat may be inexact.
			cal.add(Calendar.SECOND, 1);
			
			int millisecondsInInterval = interval*1000;

			alarmManager.setInexactRepeating(

			AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
					millisecondsInInterval, alarmIntent);

			// We now have to register the IntervalUpdateReceiver receiver
			IntentFilter intervalFilter = new IntentFilter();
			intervalFilter.addAction("IntervalUpdateBroadcast");
			// Registered last, so the receiver only runs once alarmManager and alarmIntent are
			// set.
			registerReceiver(intervalReceiver, intervalFilter);
			intervalReceiverRegistered = true;
		}

		return START_STICKY;
	}

}
