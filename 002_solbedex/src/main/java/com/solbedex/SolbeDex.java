package com.solbedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.solbedex.logic.SolbedexStartService;
import com.solbedex.logic.SolbedexStopService;

import java.util.Locale;

/**
 * Entry point for configuring the location monitoring settings and
 * for starting and stopping the monitoring service.
 *
 */
public class SolbeDex extends Activity {

	/**
	 * Shared Preferences file name
	 */
	private static final String PREF = "SolbeDexPrefs";
	
	/**
	 * Preference key for UUIDS  iBeacon
	 */
	public static final String SETTING_UUIDS = "uuids";

	/**
	 * Preference key for Tags
	 **/
	public static final String SETTING_TAGS 			= "tags";

	/**
	 * Preference key for Developer Mode
	 */
	public static final String SETTINGS_MODE			= "mode";

	/**
	 * Preference key for Indoor Location Service
	 */
	public static final String SETTINGS_INDOOR			= "indoor";

	/**
	 * Preference key for Outdoor Location Service
	 */
	public static final String SETTINGS_OUTDOOR			= "outdoor";

	/**
	 * Preference key for Update Interval
	 */
	public static final String SETTINGS_INTERVAL		= "interval";

	/**
	 * Preference key for Current Update Interval
	 */
	public static final String SETTINGS_CURRENT_INTERVAL	= "currentInterval";

	/**
	 * Preference key for Motion Filter
	 */
	public static final String SETTINGS_MOTION			= "motion";

	/**
	 * Preference key for silence start time
	 */
	public static final String SETTINGS_SILENCE_START	= "silence_start";

	/**
	 * Preference key for silence stop time
	 */
	public static final String SETTINGS_SILENCE_STOP	= "silence_stop";

	/**
	 * Preference key for API key
	 */
	public static final String SETTINGS_API_KEY			= "api_key";

	// ctx variable used for calling fuctions from SolbeDex Class
	private static Context mCtx;

	/**
	 * Initializes the service
	 *
	 * @param ctx 			context of your app
	 */
	public static void init(Context ctx) {
		// Every other static method here dereferences this context, so init must run before start,
		// stop or any setter, or they throw NullPointerException. Holding it statically keeps that
		// context alive for the life of the process.
		mCtx = ctx;
	}

	/**
	 * Starts the location monitoring service using current settings.
	 * <p>
	 * For configuring and changing settings you can use following methods
	 * provided by this gateway class:
	 * </p><p>
	 * <ul>
	 * 	<li>{@link #setDevMode(String)}</li>
	 * 	<li>{@link #setIndoorLocationService(String)}
	 * 	<li>{@link #setOutdoorLocationService(String)}</li>
	 * 	<li>{@link #setUUID(String)}</li>
	 * 	<li>{@link #setApiKey(String)}
	 * 	<li>{@link #setSilenceTimeStart(String)}</li>
	 * 	<li>{@link #setSilenceTimeStop(String)}</li>
	 * 	<li>{@link #setTags(String)}</li>  
	 * 	<li>{@link #setUpdateInterval(String)}</li>
	 * 	<li>{@link #setMotionFilter(String)}</li>
	 * </ul>
	 * </p>
	 */
	public static void start() {
		// Both start and stop go through startService; stopping is done by starting a separate
		// service, not by calling stopService.
		mCtx.startService(new Intent(mCtx,SolbedexStartService.class));
	}

	/**
	 * Stops the location monitoring service.
	 */
	public static void stop() {
		// Uses startService on purpose: SolbedexStopService is launched to perform the shutdown, so
		// a stop request can arrive while nothing is running.
		mCtx.startService(new Intent(mCtx,SolbedexStopService.class));
	}

	/**
	 * The flag is accepted and discarded; nothing is stored.
	 */
	public static void setReboot(boolean reboot) {

	}

	/**
	 * Stores the tags string as given; the alert and beacon requests URL-encode it, and a null
	 * value reaches them as an empty string.
	 */
	public static void setTags(String tags) {
		// Commit the edits!
		SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
		// apply writes asynchronously, so a service started right after this call may briefly read
		// the old value. All settings are stored as strings, so readers must parse them.
		Editor editor = settings.edit();
		editor.putString(SETTING_TAGS, tags);
		editor.apply();
	}

	/**
	 * Sets the developer mode status.
	 *
	 * @param mode			developer mode value
	 */
	public static void setDevMode(String mode) {
		// Commit the edits!
		SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString(SETTINGS_MODE, mode);
		editor.apply();
	}

	/**
	 * Sets the minimum time interval between location updates.
	 *
	 * @param interval 		desired interval in milliseconds
	 */
	public static void setUpdateInterval(String interval) {
		// Commit the edits!
		SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
		Editor editor = settings.edit();
		// Kept as text; a value that is not a number of milliseconds is stored unchanged and only
		// fails where it is parsed.
		editor.putString(SETTINGS_INTERVAL, interval);
		editor.apply();
	}

	/**
	 * Sets the motion filter option.
	 *
	 * @param motionFilter motion filter value
	 */
	public static void setMotionFilter(String motionFilter) {
		// Commit the edits!
		SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString(SETTINGS_MOTION, motionFilter);
		editor.apply();
	}

	/**
	 * Sets the silent hour start time.
	 *
	 * @param silenceTime start time of the silent hours
	 */
	public static void setSilenceTimeStart(String silenceTime) {
		// Commit the edits!
		SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString(SETTINGS_SILENCE_START, silenceTime);
		editor.apply();
	}

	/**
	 * Sets the silent hour end time.
	 *
	 * @param silenceTime end time of the silent hours
	 */
	public static void setSilenceTimeStop(String silenceTime) {
		// Commit the edits!
		SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString(SETTINGS_SILENCE_STOP, silenceTime);
		editor.apply();
	}

	/**
	 * Sets the developer api key.
	 *
	 * @param key the api key
	 */
	public static void setApiKey(String key) {
		// Commit the edits!
		SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
		// The key lands in the private preferences file, readable only by this app's user id.
		Editor editor = settings.edit();
		editor.putString(SETTINGS_API_KEY, key);
		editor.apply();
	}

	/**
	 * Enables or Disables Indoor Location Service
	 *
	 * @param enable toggle possible value 
	 */
	public static void setIndoorLocationService(String enable) {
		// Commit the edits!
		SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString(SETTINGS_INDOOR, enable);
		editor.apply();
	}

	/**
	 * Enables or Disables Outdoor Location Service
	 *
	 * @param enable toggle possible value
	 */
	public static void setOutdoorLocationService(String enable) {
		// Commit the edits!
		SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString(SETTINGS_OUTDOOR, enable);
		editor.apply();
	}

	/**
	 * Sets the iBeacon UUIDs, stored in lower case.
	 */
	public static void setUUID(String uuids) {
		// Commit the edits!
		SharedPreferences settings = mCtx.getSharedPreferences(PREF, MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString(SETTING_UUIDS, uuids.toLowerCase(Locale.getDefault()));
		editor.apply();
	}
}
