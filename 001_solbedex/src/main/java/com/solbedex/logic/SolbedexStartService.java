/*
 * On each start, checks for a connected network and for Google Play services. Only if both pass
 * does it read the indoor, outdoor and mode settings, check Bluetooth LE support just to log
 * warnings, and choose the polling interval. It stores that interval and a fresh LatestTimestamp
 * in SolbeDexPrefs. It then schedules a repeating RTC_WAKEUP alarm that broadcasts to
 * SolbedexNotifyServiceReceiver every interval seconds, first firing one second from now. It also
 * registers the receiver for IntervalUpdateBroadcast, which ScanFinishTask and SolbedexReceiver
 * send.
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

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class SolbedexStartService extends Service {
	public AlarmManager alarmManager = null;
	/**
	 * Static, so the scheduled PendingIntent is held beyond a single service instance.
	 */
	public static PendingIntent alarmIntent = null;
	/**
	 * Static, so it lives as long as the process. Each start resets it first, so a start that
	 * fails its checks skips setup only for that start.
	 */
	private static boolean hasError = false;
	private static String indoorSetting;
	private static String outdoorSetting;
	private Context context;
	private BroadcastReceiver intervalReceiver = new IntervalUpdateReceiver(this);
	/**
	 * Guards onDestroy, because unregisterReceiver throws IllegalArgumentException for a receiver
	 * that was never registered, as when every start failed its checks.
	 */
	private boolean intervalReceiverRegistered = false;
	/**
	 * Seconds between alarms; it is multiplied by 1000 when the alarm is scheduled.
	 */
	static int interval;

	@Override
	public void onCreate() {
		super.onCreate();

		this.context = this;
	}

	@Override
	public void onDestroy(){
		if(intervalReceiverRegistered) {
			unregisterReceiver(intervalReceiver);
			intervalReceiverRegistered = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		hasError = false;
		NetworkChecker checker = new NetworkChecker(getApplicationContext());
		if(!checker.isOnline()){
			Log.e("SolbedexStartService", "No working Internet connection... Not proceeding...");
			hasError = true;
		}

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		boolean playservices = true;

		if(resultCode != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.isUserRecoverableError(resultCode);
			playservices = false;
		} else {
			playservices = true;
		}

		if (!playservices) {
			Log.e("SolbedexStartService", "Google Play Services are not enabled... Please check your configuration.");
			hasError = true;
		}

		if(!hasError) {
			indoorSetting = ConfigReader.getStringPreference(context, "indoor");
			// An empty indoor preference is treated as "false", and the same holds for outdoor
			// below.
			if(indoorSetting.length() <= 0){
				indoorSetting = "false";
				Log.w("SolbedexStartService", "You missed to call setIndoorLocation()... Default is 'false'");
			}

			outdoorSetting = ConfigReader.getStringPreference(context, "outdoor");
			if(outdoorSetting.length() <= 0){
				outdoorSetting = "false";
				Log.w("SolbedexStartService", "You missed to call setOutdoorLocation()... Default is 'false'");
			}

			// The Bluetooth checks only log and never set hasError, so setup goes on without
			// Bluetooth.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				boolean bluetoothAvailable = true;

				// Checks that Bluetooth LE is supported and enabled.
				if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					Log.e("SolbedexStartService", "Bluetooth LE not supported by this device");
					bluetoothAvailable = false;
				} else {
					BluetoothManager bluetoothManager =
							(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

					if (!mBluetoothAdapter.isEnabled()) {
						bluetoothAvailable = false;
					}
				}

				if (!bluetoothAvailable)
					Log.w("SolbedexStartService", "Bluetooth not activated!");
			} else {
				// Devices below API 18 have no Bluetooth LE support
				if(indoorSetting.equals("true"))
					Log.w("SolbedexStartService", "Your phone is not compatible with Bluetooth LTE");
			}

			Log.i("SolbedexStartService", "Starting SolbeDex service ...");

			String intervalPref = ConfigReader.getStringPreference(getApplicationContext(), "interval");
			// The fallback here is 30, not the 0 that ScanFinishTask and SolbedexReceiver use.
			int currentInterval = ConfigReader.parseIntOrDefault(intervalPref, 30);

			// Setting up the interval at which the system retrieves
			// a new location.
			if (indoorSetting.equals("true") && outdoorSetting.equals("false")) {
				interval = 15;
			} else {
				if (currentInterval < 60) {
					interval = 30;
				} else {
					interval = currentInterval;
				}
			}

			SharedPreferences settings = getApplicationContext().getSharedPreferences("SolbeDexPrefs", MODE_PRIVATE);
			SharedPreferences.Editor solbedexPrefsEditor = settings.edit();
			solbedexPrefsEditor.putString("interval", String.valueOf(interval));
			solbedexPrefsEditor.apply();

			try {
				// Resets LatestTimestamp, so ScanFinishTask's five-minute rule for moving to 60
				// counts from this start.
				storeLatestDate(new Date().getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}

			String devMode = ConfigReader.getStringPreference(context, "mode");
			if (devMode.length() <= 0) {
				devMode = "false";
			}

			if (devMode.equals("true")) {
				Log.i("SolbedexStartService", "Dev Mode is ON");
			} else {
				Log.i("SolbedexStartService", "Dev Mode is OFF");
			}

			Log.i("SolbedexStartService", "Android SDK Version: 2.8");

			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			Intent notifyIntent = new Intent(context, SolbedexNotifyServiceReceiver.class);
			// Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every
			// start, so the next line replaces any earlier alarm instead of adding a second one.
			alarmIntent = PendingIntent.getBroadcast(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Set the first-time launch for 1 second after the app
			// is launched and the inexact repetitive updates
			// based on the interval settings.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.SECOND, 1);
			// The system may shift each inexact delivery to batch alarms. Example: interval 15
			// asks for 15000 ms between broadcasts.
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval * 1000, alarmIntent);

			// Creating a filter to receive the updated interval value.
			IntentFilter filter = new IntentFilter();
			filter.addAction("IntervalUpdateBroadcast");
			// Registering the receiver responsible to set up and receive the interval value.
			registerReceiver(intervalReceiver, filter);
			intervalReceiverRegistered = true;
		}

		// With START_STICKY the system may restart the service after killing it, and the null
		// intent it may pass is never read here.
		return Service.START_STICKY;
	}

	/**
	 * Writes the same LatestTimestamp key that ScanFinishTask reads and refreshes.
	 */
	private void storeLatestDate(Long date) throws ParseException {
		SharedPreferences settings = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor solbedexPrefsEditor = settings.edit();
		solbedexPrefsEditor.putLong("LatestTimestamp", date);
		solbedexPrefsEditor.apply();
	}
}
