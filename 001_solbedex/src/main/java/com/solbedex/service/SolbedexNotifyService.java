/*
 * On each start it checks battery level and charging state, then reads the "mode", "indoor",
 * "outdoor" and "interval" settings through ConfigReader to pick a detection path. The three paths
 * are Google Play activity recognition, an iBeacon scan through IBeaconService with a receiver and
 * a timeout runnable, or a one-shot SolbedexLocation request. Helper receivers, callbacks and
 * runnables are given this instance and share its flags, handlers and runnables. A
 * "LastCounterTimestamp" stored in SolbeDexPrefs spaces iBeacon scans at least three minutes apart
 * unless the interval is 15 seconds or less. onDestroy undoes registrations, pending callbacks and
 * the client connection.
 */
package com.solbedex.service;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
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

/*
 * The SolbedexNotifyService is a service that will actually perform the geolocation request. 
 * The geolocation strategy depends of the configuration set with SolbeDex.setIndoorLocationService() and SolbeDex.setOutdoorLocationService().
 */

public class SolbedexNotifyService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	Handler mMainThreadHandler = null;
	/**
	 * Set to the service itself in onCreate, and used for preferences, battery status and starting
	 * IBeaconService.
	 */
	Context mCtx = null;

	/**
	 * When true, it enables the debug logs in onDestroy, startActivityRecognition and
	 * stopActivityUpdates.
	 */
	protected static final boolean DEBUG = true;

	/** The Logcat TAG */
	private final String TAG = "SolbedexNotifyService";

	final static String ACTION = "NotifyServiceAction";

	final static String STOP_SERVICE = "";

	final static int RQS_STOP_SERVICE = 1;

	/** Name of our sharedPreferences file */
	private static final String PREF = "SolbeDexPrefs";

	/** Preference keys */
	private final String SETTING_REG_ID = "regID";
	private final String SETTING_TAGS = "tags";
	private final String SETTING_LNG = "longitude";
	private final String SETTING_LAT = "latitude";
	/**
	 * This is 180000 ms, compared against the time elapsed since the stored LastCounterTimestamp.
	 */
	private static final int THREE_MINUTES_MILLIS = 60 * 3 * 1000;
	/**
	 * This is in seconds, like the "interval" preference it is compared with.
	 */
	private static final int FIFTEEN_SECONDS = 15;

	/**
	 * This is a percentage, so a computed battery level of 4.5 counts as low and skips detection.
	 */
	private final int MIN_BATTERY_LEVEL = 5;
	/**
	 * Activity recognition gets 10000 ms before ActivityTimeoutRunnable runs.
	 */
	private final int ACTIVITY_DELAY = 10 * 1000;
	/**
	 * An iBeacon scan gets 7000 ms before its timeout or shutdown runnable runs.
	 */
	private final int IBEACON_DETECTION_DELAY = 7 * 1000;

	Location mLocation = null;

	AlertTask mTask = null;
	float mBatteryPct;

	/* Google Activity Recognition Variables */
	public static final int MILLISECONDS_PER_SECOND = 1000;

	public static final int DETECTION_INTERVAL_SECONDS = 60 * 60;

	/**
	 * 1000 × 3600 = 3600000 ms, the period passed to requestActivityUpdates in onConnected.
	 */
	public static final int DETECTION_INTERVAL_MILLISECONDS = MILLISECONDS_PER_SECOND * DETECTION_INTERVAL_SECONDS;

	/**
	 * True from startActivityRecognition until onConnected or onConnectionFailed, so that a second
	 * connect cannot start while one is pending.
	 */
	boolean mActivityRecognitionInProgress = false;
	/**
	 * Records whether onSolbedexActivityReceiver is registered, so onDestroy unregisters it only
	 * in that case.
	 */
	boolean isActivityRecognitionRegistered = false;
	boolean isIBeaconReceiverRegistered = false;

	Handler ActivityHandler;
	Handler IBeaconHandler;

	Runnable IBeaconRunnable;
	Runnable ActivityRunnable;

	public IBeacon iBeacon;
	public boolean iBeaconRequestSent;

	/* Pending Intent for Activity Recognition (Detection) */
	private PendingIntent mActivityRecognitionPendingIntent = null;

	/* Activity Recognition Client */
	private static GoogleApiClient mActivityRecognitionClient = null;

	/* Receivers for Action */
	BroadcastReceiver iBeaconReceiver = new IBeaconReceiver(this);
	/**
	 * Both receivers hold this service so they can act on its state when their broadcasts arrive.
	 */
	BroadcastReceiver onSolbedexActivityReceiver = new ActivityReceiver(this);

	/* Callback for Locations update */
	LocationCallback locationResult = new LocationUpdateCallback(this);

	/**
	 * True only when the "mode" preference is exactly "true". It cancels the battery and charging
	 * checks for this start.
	 */
	boolean mode;

	@Override
	public void onCreate() {

		super.onCreate();

		// Only the client is built here. Connecting waits for startActivityRecognition, and the
		// results come back through this class's connection callbacks.
		mCtx = this;

		/* Create ActivityRecognition Client */
		mActivityRecognitionClient = new GoogleApiClient.Builder(this)
		.addApi(ActivityRecognition.API)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// These flags are reset on every start because one service instance can receive several
		// start commands.
		iBeaconRequestSent = false;
		isIBeaconReceiverRegistered = false;
		mActivityRecognitionInProgress = false;
		boolean mLowLevelBattery = false;
		boolean mIsCharging = false;
		mode = false;

		IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver returns the current sticky battery intent without registering
		// anything.
		Intent batteryStatus = mCtx.registerReceiver(null, iFilter);

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Example: level 45 with scale 100 gives 45.0. The float cast keeps the division from
		// truncating to 0.
		float batteryPct = (level / (float)scale) * 100;

		/* Get BatteryManager status */
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

		// A full battery on the charger also counts as charging.
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
				status == BatteryManager.BATTERY_STATUS_FULL;

		if(batteryPct < MIN_BATTERY_LEVEL)
			mLowLevelBattery = true;

		if(isCharging)
			mIsCharging = true;

		String devMode = ConfigReader.getStringPreference(mCtx, "mode");			
		if (devMode.length() <= 0)
			devMode = "false";

		String indoorService = ConfigReader.getStringPreference(mCtx, "indoor");
		if (indoorService.length() <= 0)
			indoorService = "false";

		String outdoorService = ConfigReader.getStringPreference(mCtx, "outdoor");
		if (outdoorService.length() <= 0)
			outdoorService = "true"; // outdoor is enabled by default unless specified otherwise

		Log.d(TAG, "indoor: " + indoorService + " - outdoor: " + outdoorService);

		/* Dev Mode - Override any geolocation settings */
		if(devMode.equals("true")) {

			// Dev mode clears both battery flags, so detection runs even on low battery or while
			// charging.
			mode = true;
			mLowLevelBattery = false;
			mIsCharging = false;

		}

		if(mLowLevelBattery && !mode)
			Log.w(TAG, "Low Level Battery - Skipping location update...");

		/* Device is Charging - service is stopped below */
		if(mIsCharging && !mode)
			Log.w(TAG, "Device is charging - Skipping location update and stopping Notification Service");

		/* Start Notification Service only if there is no issue with battery/charging status */
		if(!mLowLevelBattery && !mIsCharging) {

			/* Start Notification service at the appropriate geolocation method */
			if(indoorService.equals("false") && outdoorService.equals("true"))
				startDetectionActivity();

			// Indoor only: go straight to the iBeacon path.
			if(indoorService.equals("true") && outdoorService.equals("false"))
				startDetectionImmediately();

			if(indoorService.equals("true") && outdoorService.equals("true"))
			{

				// An empty or non-numeric interval becomes 0. Because 0 is not above 15, this case
				// always takes startDetectionImmediately.
				int interval = ConfigReader.parseIntOrDefault(ConfigReader.getStringPreference(getApplicationContext(), "interval"), 0);
				Date currentTimestamp = new Date();

				//initialise counter
				try {

					// A value of 0 is the getLong default, meaning no timestamp has been stored
					// yet. Storing one here means the elapsed time below starts near zero.
					if(getLatestTimestamp().getTime() <= 0) {

						Log.d(TAG, "Initialisation Counter - Indoor/Outdoor");
						storeLatestTimestamp();

					}
				} catch (ParseException e) {

					e.printStackTrace();
				}

				//within 3 minutes of the last detection use activity recognition, otherwise detect immediately
				try {

					// Example: with interval 60 and a stored time 100 s old (under 180 s),
					// activity recognition runs. At 200 s old, the hybrid path runs instead.
					if(interval > FIFTEEN_SECONDS && (getLatestTimestamp().getTime() <= 0 || (currentTimestamp.getTime() - getLatestTimestamp().getTime()) < THREE_MINUTES_MILLIS))
						startDetectionActivity(); //Activity Recognition
					else
						startDetectionImmediately(); //Hybrid
				} catch (ParseException e) {

					e.printStackTrace();
				}

			}

			// Any other pair, such as both "false" or values other than "true" and "false",
			// matches none of the branches above. Only pairs with neither value "true" reach this
			// error.
			if(!outdoorService.equals("true") && !indoorService.equals("true")) {

				Log.e(TAG, "Check your configuration. Looks like indoor/outdoor properties are not set properly. Use SolbeDex.setIndoorLocationService() and SolbeDex.setOutdoorLocationService()");
				// stopSelf leads the system to call onDestroy, which releases the wake lock and
				// clears registrations.
				stopSelf();

			}

		} /* Low battery or charging - stop the service (the system then calls onDestroy) */
		else {

			// Low battery or charging, without dev mode, skips detection entirely.
			stopSelf();
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it, so the
		// next run must come from a new start command.
		return START_NOT_STICKY;
	}

	/**
	 * Schedules ActivityTimeoutRunnable after connecting, and skips both steps while a connection
	 * request is already pending.
	 */
	private void startDetectionActivity() {

		if (mActivityRecognitionInProgress == false) {

			startActivityRecognition();
			
			// Any earlier timeout is removed first, so only one is ever pending.
			if(ActivityHandler != null)
				ActivityHandler.removeCallbacks(ActivityRunnable);
			ActivityRunnable = new ActivityTimeoutRunnable(this);
			// new Handler() binds to the calling thread's looper, which is the main thread when
			// called from onStartCommand.
			ActivityHandler = new Handler();
			ActivityHandler.postDelayed(ActivityRunnable, ACTIVITY_DELAY);
			
		} else
			Log.d(TAG, "An Activity Detection Request is already on its way...");
	}

	/**
	 * Both settings are reread here, with an empty outdoor defaulting to "false" rather than
	 * "true". An unset outdoor therefore takes the indoor-only branch.
	 */
	private void startDetectionImmediately() {

		String indoor = ConfigReader.getStringPreference(mCtx, "indoor");
		if (indoor.length() <= 0)
			indoor = "false";

		String outdoor = ConfigReader.getStringPreference(mCtx, "outdoor");
		if (outdoor.length() <= 0)
			outdoor = "false";

		Log.d(TAG, "startDetectionImmediately - indoor: " + indoor + " - outdoor: " + outdoor);

		/* Indoor Only (iBeacon Geolocation) */
		if(indoor.equals("true") && outdoor.equals("false")) {

			try {

				Date currentTimestamp = new Date();
				// Elapsed time since the stored counter, in ms. With no stored value, the time
				// since the epoch is logged.
				Log.d(TAG, "Counter Indoor Only: " + (currentTimestamp.getTime() - getLatestTimestamp().getTime()));

				int interval = ConfigReader.parseIntOrDefault(ConfigReader.getStringPreference(getApplicationContext(), "interval"), 0);
				Log.d(TAG, "Current Interval Geolocation: " + interval + " seconds");

				//initialise counter
				if(getLatestTimestamp().getTime() <= 0) {

					Log.d(TAG, "Initialisation Counter - Indoor only");
					storeLatestTimestamp();

				}

				//detect if the interval is short or at least 3 minutes have passed
				if(interval <= FIFTEEN_SECONDS || (getLatestTimestamp().getTime() > 0 && (currentTimestamp.getTime() - getLatestTimestamp().getTime()) >= THREE_MINUTES_MILLIS)) {

					// Reached when interval ≤ 15 or at least 180000 ms have passed since the
					// stored timestamp. Right after initialisation the gap is near 0, so the first
					// run with a longer interval does not scan.
					startIBeaconService();

					//Init iBeacon detection
					startIBeaconDetection();

					//store timestamp
					storeLatestTimestamp();

				}
			} catch (ParseException e) {

				e.printStackTrace();
			}

		}

		/* Indoor and Outdoor */
		if(indoor.equals("true") && outdoor.equals("true")) {

			/* SolbeDex Geolocation - useLocationUpdate (below API 18, or Bluetooth LE unsupported or off) */
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 || !checkBlueToothLEAvailability()) {

				// Below API 18, or without usable Bluetooth LE, it makes a single location request
				// whose result goes to locationResult.
				try {

					new SolbedexLocation().requestLocation(mCtx, locationResult);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}

			} else {

				if(checkBlueToothLEAvailability())
				{
					try {
						
						// Captured before a possible initialisation, so a freshly stored timestamp
						// gives a gap of about zero.
						Date currentTimestamp = new Date();
						Log.d(TAG, "Counter: " + (currentTimestamp.getTime() - getLatestTimestamp().getTime()));
						
						int interval = ConfigReader.parseIntOrDefault(ConfigReader.getStringPreference(getApplicationContext(), "interval"), 0);
						Log.d(TAG, "Current Interval  Geolocation: " + interval + " seconds");
						
						//initialise counter
						if(getLatestTimestamp().getTime() <= 0) {
							
							Log.d(TAG, "Initialisation Counter - Hybrid");
							storeLatestTimestamp();
							
						}
						
						//detect if the interval is short or at least 3 minutes have passed, otherwise request a location
						if(interval <= FIFTEEN_SECONDS || (getLatestTimestamp().getTime() > 0 && (currentTimestamp.getTime() - getLatestTimestamp().getTime()) >= THREE_MINUTES_MILLIS)) {
							
							// Scans for iBeacons and, after the 7 s delay, hands over to
							// ServiceShutdownRunnable instead of the indoor timeout.
							startIBeaconService();
							
							//Init iBeacon detection
							startIBeaconAndOutdoorDetection();
							
							//store timestamp
							storeLatestTimestamp();
							
						} else {
							if (interval > FIFTEEN_SECONDS) {

								// Between scans in hybrid mode, a location request is made
								// instead.
								new SolbedexLocation().requestLocation(mCtx, locationResult);

							}
						}
						
					} catch (InterruptedException e) {
						
						e.printStackTrace();
						
					} catch (ParseException e) {
						
						e.printStackTrace();
						
					}
				}
			}
		}
	}

	/**
	 * The receiver is registered at most once per start, and each call replaces any pending
	 * timeout with a new IBeaconTimeoutRunnable.
	 */
	private void startIBeaconDetection() {

		/* Initialise Broadcast if not started already */
		if(!isIBeaconReceiverRegistered) {

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.solbedex.ibeacon.detected");

			registerReceiver(iBeaconReceiver, intentFilter);

			isIBeaconReceiverRegistered = true;

			Log.d(TAG, "iBeaconReceiver Started!");

		}

		if(IBeaconHandler != null)
			IBeaconHandler.removeCallbacks(IBeaconRunnable);
		IBeaconRunnable = new IBeaconTimeoutRunnable(this);
		IBeaconHandler = new Handler();
		IBeaconHandler.postDelayed(IBeaconRunnable, IBEACON_DETECTION_DELAY);
	}

	/**
	 * This matches startIBeaconDetection except that a ServiceShutdownRunnable runs after the
	 * delay.
	 */
	final void startIBeaconAndOutdoorDetection() {

		/* Initialise Broadcast if not started already */
		if(!isIBeaconReceiverRegistered) {

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.solbedex.ibeacon.detected");

			registerReceiver(iBeaconReceiver, intentFilter);

			isIBeaconReceiverRegistered = true;

			Log.d(TAG, "iBeaconReceiver Started!");

		}

		if(IBeaconHandler != null)
			IBeaconHandler.removeCallbacks(IBeaconRunnable);
		IBeaconRunnable = new ServiceShutdownRunnable(this);
		IBeaconHandler = new Handler();
		IBeaconHandler.postDelayed(IBeaconRunnable, IBEACON_DETECTION_DELAY);

	}

	/**
	 * Removes pending callbacks, unregisters the receivers, stops
	 * activity updates and releases the wake lock taken by SolbedexNotifyServiceReceiver.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();

		mActivityRecognitionInProgress = false;

		if(ActivityHandler != null)
			ActivityHandler.removeCallbacks(ActivityRunnable);

		if(IBeaconHandler != null)
			IBeaconHandler.removeCallbacks(IBeaconRunnable);

		if(isIBeaconReceiverRegistered) {

			if (DEBUG)
				Log.d(TAG, "onDestroy - Unregistering iBeacon Receiver");

			// The flag guard is needed because unregistering a receiver that is not registered
			// throws IllegalArgumentException.
			unregisterReceiver(iBeaconReceiver);

			isIBeaconReceiverRegistered = false;

		}

		if(isActivityRecognitionRegistered) {

			if (DEBUG)
				Log.d(TAG, "onDestroy - Unregistering onActivity Receiver");

			unregisterReceiver(onSolbedexActivityReceiver);

			isActivityRecognitionRegistered = false;

		}

		// This runs after the receivers are removed, so no activity broadcast is handled while the
		// client disconnects.
		stopActivityUpdates();

		WakeLockManager.release();
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

	private void startActivityRecognition() {
		
		/* Check if Google Play Service is available */
		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(mCtx) == ConnectionResult.SUCCESS) {
		
			/* Check if a request is not already in active state */
			if (!mActivityRecognitionInProgress) {
	
				if (DEBUG)
					Log.d(TAG, "Activity Recognition Connecting...");
	
				/* Set a boolean to lock simultaneous request */
				mActivityRecognitionInProgress = true;
				// The flag is set before registerReceiver, so onDestroy will unregister the
				// receiver even if the connection later fails.
				isActivityRecognitionRegistered = true;
	
				/* Register Broadcast to listen to activity change */
				IntentFilter iFilter = new IntentFilter();
				iFilter.addAction("com.solbedex.activity.detected");
	
				registerReceiver(onSolbedexActivityReceiver, iFilter);
				// connect is asynchronous. The outcome arrives in onConnected or
				// onConnectionFailed.
				mActivityRecognitionClient.connect();
	
			} else {
				Log.d(TAG, "A request is already underway - Disconnecting...");
				stopActivityUpdates();
			}
		} else
			Log.w(TAG, "Google Play Service is not available...");
	}

	/**
	 * Updates are removed only when the client is connected and a pending intent exists. A client
	 * that is still connecting is just disconnected.
	 */
	final void stopActivityUpdates() {

		if (mActivityRecognitionClient != null && (mActivityRecognitionClient.isConnected() || mActivityRecognitionClient.isConnecting())) {

			if (DEBUG)
				Log.d(TAG, "Removing Activity Updates...");

			if (mActivityRecognitionClient.isConnected() && mActivityRecognitionPendingIntent != null)
				ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mActivityRecognitionClient, mActivityRecognitionPendingIntent);
			mActivityRecognitionClient.disconnect();
		}
	}

	final Date getLatestTimestamp() throws ParseException {

		SharedPreferences preferences = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		// When no value is stored, this returns Date(0), which callers treat as uninitialised.
		return new Date(preferences.getLong("LastCounterTimestamp",0));
	}

	final void storeLatestTimestamp() {

		SharedPreferences preferences = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("LastCounterTimestamp", new Date().getTime());
		// apply writes to disk asynchronously, but the new value is visible at once to the next
		// getLatestTimestamp call.
		editor.apply();
	}

	public void startIBeaconService() {

		// The service starts only on API 18 and above with Bluetooth LE enabled. Otherwise this
		// does nothing.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
			if(checkBlueToothLEAvailability()) {

				/* We create the ibeacon service */
				Intent mIbeaconIntent = new Intent(mCtx, IBeaconService.class);
				mCtx.startService(mIbeaconIntent); 
			}
	}
	
	/**
	 * Implementation of
	 * {@link GoogleApiClient.OnConnectionFailedListener}. Called when
	 * connecting the activity recognition client fails.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Clearing the flag lets a later start try to connect again. The activity receiver stays
		// registered until onDestroy.
		Log.d(TAG, "ConnectionFailed!");

		/* Turn off the request flag */
		mActivityRecognitionInProgress = false;

		/* Log the error if it has no resolution */
		if (!result.hasResolution()) {
			int _errorCode = result.getErrorCode();
			Log.e(TAG, "Connection Error: " + _errorCode);
		}
	}

	/**
	 * Implementation of
	 * {@link GoogleApiClient.ConnectionCallbacks}. Called when the
	 * connection to the client is suspended.
	 */
	@Override
	public void onConnectionSuspended(int i) {
		Log.i(TAG, "Connection suspended");
	}

	
	/**
	 * Requests activity updates once the activity recognition client is connected.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(TAG, "Activity Recognition Connected!");
		Intent intent = new Intent(mCtx, SolbedexActivityService.class);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent. SolbedexActivityService
		// receives the results and rebroadcasts confident ones as
		// "com.solbedex.activity.detected".
		mActivityRecognitionPendingIntent = PendingIntent.getService(mCtx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
				mActivityRecognitionClient,
				DETECTION_INTERVAL_MILLISECONDS,
				mActivityRecognitionPendingIntent
				);

		/* Turn off the request flag */
		mActivityRecognitionInProgress = false;
	}

	/**
	 * Returns null when no tags are stored, and the stored string otherwise.
	 */
	final String getUserTags() {

		String tags = null;
		SharedPreferences preferences = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);

		if(preferences.contains(SETTING_TAGS))
			tags = preferences.getString(SETTING_TAGS, "");

		return tags;
	}
	
	/**
	 * Returns true only when the device supports Bluetooth LE and its adapter is enabled. The
	 * final warning is also logged when LE is unsupported.
	 */
	@TargetApi(18) public boolean checkBlueToothLEAvailability() {

		/* Check if Bluetooth LE is supported */
		if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			Log.w(TAG, "Bluetooth LE not supported by this device");
		else {
			BluetoothManager mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);

			/* Check if we have a bluetooth enabled on the phone */
			if(mBluetoothManager.getAdapter().isEnabled())
				return true;
		}

		Log.w(TAG, "Bluetooth LE is not enabled on this device");
		return false;
	}

}
