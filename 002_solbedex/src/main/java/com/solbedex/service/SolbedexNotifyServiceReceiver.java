/*
 * Decides on each broadcast whether to start a round of location and beacon work. The GCM
 * registration data it reads is the regID, appVersion and onServerExpirationTimeMs written by
 * storeRegistrationId. A registration task is launched when that data is missing or stale.
 * SolbedexNotifyService is started only when a registration ID is already valid and the current
 * hour is outside the configured silence window. Before that start, a wake lock is acquired, and
 * SolbedexNotifyService releases it in onDestroy.
 */
package com.solbedex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.solbedex.util.ConfigReader;
import com.solbedex.wakelock.WakeLockManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * On each broadcast: exits without Wi-Fi or mobile data, renews the GCM registration when missing,
 * outdated or expired, and starts SolbedexNotifyService outside the silence hours.
 */
public class SolbedexNotifyServiceReceiver extends BroadcastReceiver {

	public static int valueOne = 1;
	public static int valueTwo = 2;
	@SuppressWarnings("unused")
	public static int valueZero = 0;
	private final String regIdKey = "regID";

	/**
	 * Overwritten on every broadcast with the context passed to onReceive.
	 */
	Context context;
	String registrationId;
	GoogleCloudMessaging gcm = null;

	@Override
	public void onReceive(Context _context, Intent intent) {

		this.context = _context;

		Calendar currentDate = Calendar.getInstance();
		int hourInt = currentDate.get(Calendar.HOUR_OF_DAY);

		// Check availability of the network
		boolean isConnected = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				isConnected = true;
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				isConnected = true;
			}
		}
		if (!isConnected) {
			Log.w("SolbedexNotifyServiceReceiver", "No connectivity with Wi-Fi, GPRS, UMTS, etc. available");
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences("SolbeDexPrefs",
				Context.MODE_PRIVATE);
		// An absent key reads as an empty string, so the length check below covers both a missing
		// and an empty ID.
		registrationId = prefs.getString(regIdKey, "");

		if (registrationId.length() == 0) {
			Log.i("SolbedexNotifyServiceReceiver", "Registration not found.");
			registrationId = "";
		} else {
			// Check if app was updated or the registration expired
			int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			// Missing keys force a renewal. The version default of Integer.MIN_VALUE cannot equal
			// a real versionCode, and the expiry default of -1 is always earlier than the current
			// time.
			if (registeredVersion != currentVersion || System.currentTimeMillis() > context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).getLong("onServerExpirationTimeMs", -1)) {
				Log.i("SolbedexNotifyServiceReceiver", "App version changed or registration expired.");
				registrationId = "";
			}
		}

		if (registrationId.isEmpty()) {

			// The task runs in the background, so registrationId is still empty in this call. The
			// silence check and the service start are therefore skipped until a later broadcast.
			new GcmRegisterTask(this).execute(null, null, null);

		}
		
		// Taking silence interval time from "silence_start" and "silence_stop"
		// tags
		int silence_start = ConfigReader.parseIntOrDefault(
				ConfigReader.getStringPreference(context, "silence_start"), 23);
		int silence_stop = ConfigReader.parseIntOrDefault(
				ConfigReader.getStringPreference(context, "silence_stop"), 5);
		boolean isSilence = false;
		// Check the Silence time
		if (!registrationId.isEmpty()) {
			// The window wraps past midnight here and its bounds count as silent. With the
			// defaults 23 and 5, hour 2 is silent and hour 12 is not.
			if (silence_stop < silence_start) {
				if (hourInt >= silence_start || hourInt <= silence_stop) {
					Log.i("SolbedexNotifyServiceReceiver", "Silence Time On");
					isSilence = true;
				} else {
					isSilence = false;
				}

			} else {
				// Here only hours strictly between start and stop are silent. For example, with
				// start 1 and stop 6, hour 3 is silent but hours 1 and 6 are not. When start
				// equals stop, no hour is silent.
				if (hourInt <= silence_start || hourInt >= silence_stop) {
					isSilence = false;
				} else {
					Log.i("SolbedexNotifyServiceReceiver", "Silence Time On");
					isSilence = true;
				}
			}

			if (!isSilence) {
				// Create a WakeLock
				WakeLockManager.acquire(context);
				// Start execution of SolbedexNotify service
				Intent notifyServiceIntent = new Intent(context, SolbedexNotifyService.class);
				context.startService(notifyServiceIntent);
			}
		}

		return;
	}

	/**
	 * Returns the installed versionCode, which is compared with the stored appVersion. A lookup
	 * failure is rethrown unchecked.
	 */
	static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}

	}

	// Store the registration id with the current app version; it expires after two days
	static void storeRegistrationId(Context context, String regId) {
		SharedPreferences prefs = context.getSharedPreferences("SolbeDexPrefs",
				Context.MODE_PRIVATE);
		int appVersion = getAppVersion(context);
		Log.i("SolbedexNotifyServiceReceiver", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("regID", regId);
		editor.putInt("appVersion", appVersion);
		// The expiry is an absolute time: the current epoch milliseconds plus the fixed offset.
		// onReceive compares it directly with System.currentTimeMillis().
		long expirationTime = System.currentTimeMillis() + 172800000L;
		Log.i("SolbedexNotifyServiceReceiver", "Setting registration expiry time to " + new Timestamp(expirationTime));
		editor.putLong("onServerExpirationTimeMs", expirationTime);
		// commit() writes synchronously, so the new values are on disk before this method returns.
		editor.commit();
	}
}
