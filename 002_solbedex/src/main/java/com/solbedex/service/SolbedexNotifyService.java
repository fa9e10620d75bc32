package com.solbedex.service;

import android.annotation.TargetApi;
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
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.solbedex.async.AlertTask;
import com.solbedex.ibeacon.IBeacon;
import com.solbedex.ibeacon.service.IBeaconService;
import com.solbedex.logic.SolbedexLocation;
import com.solbedex.logic.LocationCallback;
import com.solbedex.util.ConfigReader;
import com.solbedex.wakelock.WakeLockManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

import java.text.ParseException;
import java.util.Date;

/**
 * Decides on each start whether to run activity recognition, beacon scanning, location updates or
 * nothing, based on battery, charging state and the mode, indoor, outdoor and interval
 * preferences.
 */
public class SolbedexNotifyService extends Service implements
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener {

	// Protected vars
	protected static final boolean DEBUG = false;

	private final String TAG = "SolbedexNotifyService";

	// Static vars
	static final String ACTION = "NotifyServiceAction";
	static final String STOP_SERVICE = "";
	static final int RQS_STOP_SERVICE = 1;

	private static final String PREF = "SolbeDexPrefs";
	private final String SETTING_REG_ID = "regID";
	private final String SETTING_TAGS = "tags";
	private final String SETTING_LNG = "longitude";
	private final String SETTING_LAT = "latitude";
	/**
	 * Three minutes: the minimum time since the last stored run before beacon detection starts
	 * again, when the interval is above 15.
	 */
	private static final int THREE_MINUTES_MILLIS = 180000;
	/**
	 * Compared with the "interval" preference as a plain number; 15 or less drops the three-minute
	 * gap.
	 */
	private static final int FIFTEEN_SECONDS = 15;
	private final int MIN_BATTERY_LEVEL = 5;
	/**
	 * Activity recognition runs for 10 s and beacon listening for 7 s before their stop runnables
	 * fire.
	 */
	private final int ACTIVITY_DELAY = 10000;
	private final int IBEACON_DETECTION_DELAY = 7000;
	Location mLocation = null;
	AlertTask mTask = null;
	float mBatteryPct;

	/*
	 * Define an object that holds accuracy and frequency parameters for
	 * Activity Detection
	 */
	// Milliseconds per second
	public static final int MILLISECONDS_PER_SECOND = 1000;
	// Update frequency in seconds
	public static final int DETECTION_INTERVAL_SECONDS = 60;
	// Update frequency in milliseconds
	public static final int DETECTION_INTERVAL_MILLISECONDS =
		MILLISECONDS_PER_SECOND * DETECTION_INTERVAL_SECONDS;
	boolean mActivityRecognitionInProgress = false;

	/*
	 * Testing mode is used to obtain location updates without considering
	 * conditions like battery level and charging mode
	 */
	public IBeacon iBeacon;
	public boolean iBeaconRequestSent;
	boolean mode;
	private PendingIntent mActivityRecognitionPendingIntent = null;
	// Store the current activity recognition client
	GoogleApiClient mActivityRecognitionClient = null;
	boolean isActivityRecognitionRegistered = false;
	boolean isIBeaconReceiverRegistered = false;

	// Runnables to Stop Activity Detection and iBeacon discovery
	Handler ActivityHandler;
	Handler IBeaconHandler;
	Runnable IBeaconRunnable;
	Runnable ActivityRunnable;

	Context mCtx = null;
	Handler mMainThreadHandler = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mCtx = this;
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		boolean withoutBattery = false, withoutCharging = false;

		// Flags are reset on every start command, not only when the service is created.
		iBeaconRequestSent = false;
		mActivityRecognitionInProgress = false;
		mode = false;

		// Detection of battery status
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver returns the current sticky battery broadcast without registering
		// anything.
		Intent batteryStatus = mCtx.registerReceiver(null, ifilter);
		// Calculate the percentage of the battery
		int levelBat = batteryStatus.getIntExtra(
			BatteryManager.EXTRA_LEVEL, -1);
		int scaleBat = batteryStatus.getIntExtra(
			BatteryManager.EXTRA_SCALE, -1);
		// Level over scale as a percentage; e.g. level 4 of scale 100 gives 4.0, below the 5
		// percent minimum.
		float batteryPct = (levelBat / (float) scaleBat) * 100;
		if (batteryPct < MIN_BATTERY_LEVEL)
			withoutBattery = true;
		// Detection of charging status
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// Charging or full both count as reasons to skip detection.
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
		boolean isFull = status == BatteryManager.BATTERY_STATUS_FULL;
		if (isCharging || isFull)
			withoutCharging = true;
		// Testing mode
		String testingMode = ConfigReader.getStringPreference(mCtx, "mode");
		String indoor = ConfigReader.getStringPreference(mCtx, "indoor");
		String outdoor = ConfigReader.getStringPreference(mCtx, "outdoor");
		// Empty preferences default to outdoor on, indoor off and testing mode off.
		if (outdoor.length() <= 0) outdoor = "true";
		if (indoor.length() <= 0) indoor = "false";
		if (testingMode.length() <= 0)
			testingMode = "false";

		// Acquire Testing mode
		if (testingMode.equals("true")) {
			// Testing mode ignores both the battery and the charging check.
			mode = true;
			withoutBattery = false;
			withoutCharging = false;
		}
		if (withoutBattery && !mode) {
			Log.w(TAG, "Low Level Battery - Skipping location update...");
		}
		if (withoutCharging && !mode) {
			Log.w(
				TAG,
				"Device is charging - Skipping location update and stopping Notification Service");
		}

		// Outdoor only starts activity recognition; indoor only goes straight to beacon detection;
		// both together choose by interval and last run time.
		if (!withoutBattery && !withoutCharging) {
			// In the case of outdoor
			if (indoor.equals("false") && outdoor.equals("true")) {
				startDetectionActivity();
			}
			// In the case of indoor
			if (indoor.equals("true") && outdoor.equals("false")) {
				startDetectionImmediately();
			}
			// In the case of indoor and outdoor
			if (indoor.equals("true") && outdoor.equals("true")) {
				String strTimeInterval = ConfigReader.getStringPreference(
					getApplicationContext(), "interval");
				int TimeInterval = ConfigReader.parseIntOrDefault(
					strTimeInterval, 0);
				Date currentTime = new Date();
				// With both modes, activity recognition runs when the interval is over 15 and
				// either no run was ever stored (timestamp 0) or the last run was under three
				// minutes ago; otherwise detection starts immediately.
				try {
					// detection activity
					if (TimeInterval > FIFTEEN_SECONDS
						&& (getLatestTimestamp().getTime() <= 0 || currentTime
							.getTime() - getLatestTimestamp().getTime() < THREE_MINUTES_MILLIS)) {
						startDetectionActivity();
					} else {
						startDetectionImmediately();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// Any other combination, e.g. both "false", is treated as a configuration error and
			// stops the service.
			if (!outdoor.equals("true") && !indoor.equals("true")) {
				Log.e(
					TAG,
					"Check your configuration. Looks like indoor/outdoor properties are not set properly. Use SolbeDex.setIndoorLocationService() and SolbeDex.setOutdoorLocationService()");
				stopSelf();
			}
		} else {
			// Stops the service; the system then runs the teardown in onDestroy.
			stopSelf();
		}

		// The system does not recreate the service after it is killed.
		return START_NOT_STICKY;
	}

	/**
	 * Does nothing while a recognition request is in progress; otherwise starts one and posts
	 * StopServiceRunnable after ACTIVITY_DELAY.
	 */
	private void startDetectionActivity() {
		// Start activity detection for time ACTIVITY_DELAY
		if (!mActivityRecognitionInProgress) {
			startActivityRecognition();
			// Stop activity detection after ACTIVITY_DELAY
			ActivityRunnable = new StopServiceRunnable(this);
			ActivityHandler = new Handler();
			// Run ActivityRunnable with ACTIVITY_DELAY
			ActivityHandler.postDelayed(ActivityRunnable, ACTIVITY_DELAY);
		}
	}

	/**
	 * Unlike onStartCommand, an empty outdoor preference counts as "false" here.
	 */
	private void startDetectionImmediately() {
		String indoor = ConfigReader
			.getStringPreference(mCtx, "indoor");
		if (indoor.length() <= 0) indoor = "false";
		String outdoor = ConfigReader
			.getStringPreference(mCtx, "outdoor");
		if (outdoor.length() <= 0) outdoor = "false";
		// In the case of indoor only
		if (indoor.equals("true") && outdoor.equals("false")) {
			try {
				// Start Beacon Detection
				Date currentTime = new Date();
				String strTimeInterval = ConfigReader.getStringPreference(
					getApplicationContext(), "interval");
				int TimeInterval = ConfigReader.parseIntOrDefault(
					strTimeInterval, 0);
				// A first run only stores the current time, which then holds beacon detection back
				// for three minutes unless the interval is 15 or less.
				if (getLatestTimestamp().getTime() <= 0) {
					storeLatestTimestamp();
				}
				// && binds tighter than ||: runs when interval is 15 or less, or when a stored run
				// exists and is at least three minutes old; e.g. interval 60 with the last run 200
				// s ago runs, 100 s ago does not.
				if (TimeInterval <= FIFTEEN_SECONDS
					|| getLatestTimestamp().getTime() > 0
					&& currentTime.getTime()
						- getLatestTimestamp().getTime() >= THREE_MINUTES_MILLIS) {
					startIBeaconService();
					startIBeaconDetection();
					// Stored after starting, so the next three-minute window counts from this run.
					storeLatestTimestamp();
				}

			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// In the case of indoor and outdoor
		if (indoor.equals("true") && outdoor.equals("true")) {
			// Beacon scanning needs API 18 and Bluetooth LE switched on; without them only
			// location updates start.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
				&& checkBlueToothLEAvailability() == true){
				try {
	
					Date currentTime = new Date();
					String strTimeInterval = ConfigReader.getStringPreference(
						getApplicationContext(), "interval");
					int TimeInterval = ConfigReader.parseIntOrDefault(
						strTimeInterval, 0);
	
					// If latest interval detection is > 3 min do Beacon and Location Detection immediately
					if (getLatestTimestamp().getTime() <= 0) {
						storeLatestTimestamp();
					}
					if (TimeInterval <= FIFTEEN_SECONDS
						|| getLatestTimestamp().getTime() > 0
						&& currentTime.getTime()
							- getLatestTimestamp().getTime() >= THREE_MINUTES_MILLIS) {
						startIBeaconService();
						startIBeaconAndOutdoorDetection();
						storeLatestTimestamp();
	
					} else if (TimeInterval <= FIFTEEN_SECONDS) {
						return;
					} else {
						// Between beacon runs only location updates are requested, reported to
						// locationResult.
						SolbedexLocation loc = new SolbedexLocation();
						loc.startUpdates(
							mCtx, locationResult);
					}
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}else{
				try {
					SolbedexLocation loc = new SolbedexLocation();
					loc.startUpdates(
						mCtx, locationResult);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Registers the beacon receiver once until the flag is cleared, then posts DelayedStopRunnable
	 * after IBEACON_DETECTION_DELAY.
	 */
	final void startIBeaconDetection() {

		if (!isIBeaconReceiverRegistered) {
			// Register the iBeaconReceiver
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.solbedex.ibeacon.detected");
	
			registerReceiver(iBeaconReceiver, filter);
			isIBeaconReceiverRegistered = true;
		}

		// Stop the iBeaconReceiver after IBEACON_DETECTION_DELAY
		IBeaconRunnable = new DelayedStopRunnable(this);
		IBeaconHandler = new Handler();
		IBeaconHandler.postDelayed(IBeaconRunnable, IBEACON_DETECTION_DELAY);
	}

	/**
	 * Same as startIBeaconDetection but posts UnregisterReceiversRunnable instead.
	 */
	final void startIBeaconAndOutdoorDetection() {

		if (!isIBeaconReceiverRegistered) {
			// Register the iBeaconReceiver
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.solbedex.ibeacon.detected");
	
			registerReceiver(iBeaconReceiver, filter);
			isIBeaconReceiverRegistered = true;
			Log.d(TAG, "iBeaconReceiver Started!");
		}

		// Stop the iBeaconReceiver and activityRecognition after IBEACON_DETECTION_DELAY
		IBeaconRunnable = new UnregisterReceiversRunnable(this);
		IBeaconHandler = new Handler();
		IBeaconHandler.postDelayed(IBeaconRunnable, IBEACON_DETECTION_DELAY);
	}

	/**
	 * Start activity recognition through Google Play Services
	 */
	private void startActivityRecognition() {

		// Check that Google Play Services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mCtx);
		// If Google Play services is available
		if (resultCode == ConnectionResult.SUCCESS) {

			// Instantiate a new activity recognition client
			mActivityRecognitionClient = new GoogleApiClient.Builder(mCtx)
				.addApi(ActivityRecognition.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

			// Guards against registering the activity receiver twice; the flag is cleared in
			// onConnected, onConnectionFailed and onDestroy.
			if (!mActivityRecognitionInProgress) {
				// Set the request in progress flag value
				mActivityRecognitionInProgress = true;
				// Tells onDestroy to unregister the activity receiver.
				isActivityRecognitionRegistered = true;
				// Listen for detected activities
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.solbedex.activity.detected");
				registerReceiver(onSolbedexActivityReceiver, filter);
				// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this service, so only
				// the newest one delivers results.
				Intent intent = new Intent(mCtx,
					SolbedexActivityService.class);
				// Return a PendingIntent that starts the IntentService.
				mActivityRecognitionPendingIntent =
					PendingIntent.getService(mCtx, 0,
						intent, PendingIntent.FLAG_CANCEL_CURRENT);
				// Connect the client; updates are requested in onConnected()
				mActivityRecognitionClient.connect();

			} else {
				// After disconnect() is called, the client is considered "dead".
				mActivityRecognitionClient.disconnect();
			}
		} else {
			Log.w(TAG, "Google Play Service is not available...");
		}
	}

	// Receivers for detected iBeacons and activities, and the location callback
	BroadcastReceiver iBeaconReceiver = new IBeaconDetectionReceiver(this);
	BroadcastReceiver onSolbedexActivityReceiver = new ActivityRecognitionReceiver(this);
	LocationCallback locationResult = new LocationUpdateListener(this);

	/**
	 * Each step checks its flag or null first, so this can run more than once, as it does when
	 * the stop runnables call it directly. Releases the wake lock the alarm receiver took.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		WakeLockManager.release();

		mActivityRecognitionInProgress = false;

		if (ActivityHandler != null) {
			ActivityHandler.removeCallbacks(ActivityRunnable);
		}
		if (IBeaconHandler != null) {
			IBeaconHandler.removeCallbacks(IBeaconRunnable);
		}
		if (isIBeaconReceiverRegistered) {
			unregisterReceiver(iBeaconReceiver);
			isIBeaconReceiverRegistered = false;
		}
		if (isActivityRecognitionRegistered) {
			unregisterReceiver(onSolbedexActivityReceiver);
			isActivityRecognitionRegistered = false;
		}
		if (mActivityRecognitionClient != null) {
			mActivityRecognitionClient.disconnect();
			mActivityRecognitionClient = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// Retrieve latest timestamp of counters sent (latest solbedex location detected)
	final Date getLatestTimestamp() throws ParseException {

		SharedPreferences settings = mCtx
			.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		// 0 when nothing was stored, which callers read as "never run".
		Date d = new Date(settings.getLong("LastCounterTimestamp", 0));

		return d;
	}

	// Store the latest timestamp of counters sent - default is long=0
	final void storeLatestTimestamp() {

		SharedPreferences settings = mCtx
			.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("LastCounterTimestamp", new Date().getTime());
		// apply() writes to disk later but updates the in-memory values at once, so
		// getLatestTimestamp sees the new time right away.
		editor.apply();

	}

	// Start IBeacon Service
	public void startIBeaconService() {

		// Starts IBeaconService only on API 18 or higher with Bluetooth LE enabled; otherwise does
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
			&& checkBlueToothLEAvailability() == true) {
			// Start Beacon Detection
			Intent intent = new Intent(mCtx,
				IBeaconService.class);
			mCtx.startService(intent);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Clears the flag so a later start can try recognition again.
		mActivityRecognitionInProgress = false;
		if (!connectionResult.hasResolution()) {
			// Get the error code
			int errorCode = connectionResult.getErrorCode();
			Log.e(TAG, "Connection Error: " + errorCode);
		}
	}

	/**
	 * Requests updates every 60 × 1000 = 60000 ms, then disconnects the client straight away.
	 */
	@Override
	public void onConnected(Bundle dataBundle) {
		// Request activity recognition updates using the pending intent
		ActivityRecognition.ActivityRecognitionApi
			.requestActivityUpdates(
				mActivityRecognitionClient,
				DETECTION_INTERVAL_MILLISECONDS,
				mActivityRecognitionPendingIntent);

		// Disconnecting the client invalidates it.
		mActivityRecognitionInProgress = false;
		mActivityRecognitionClient.disconnect();
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.i(TAG, "Connection suspended");
		mActivityRecognitionClient.connect();
	}

	/**
	 * Returns null when no tags were ever stored; an empty string only if one was stored.
	 */
	final String getUserTags() {
		SharedPreferences settings;
		String result;
		settings = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		if (settings.contains(SETTING_TAGS)) {
			result = settings.getString(SETTING_TAGS, "");
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * True only when the device supports Bluetooth LE and the adapter is on; the "not enabled"
	 * warning is also logged when the feature is missing.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean checkBlueToothLEAvailability(){
	
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.w(TAG, "Bluetooth LE not supported by this device");
		} else {
			// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
			// BluetoothAdapter through BluetoothManager.
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter.isEnabled()){
				return true;
			}
		}
		Log.w(TAG, "Bluetooth LE is not enabled on this device");
		return false;
	}
}
