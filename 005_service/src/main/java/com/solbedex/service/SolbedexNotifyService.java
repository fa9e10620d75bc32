/*
 * Background service that, on each start command, reads the battery state and the indoor, outdoor,
 * mode and interval settings. It then waits for a motion match through activity recognition,
 * starts beacon scanning, requests a location, or stops itself. Activity recognition runs through
 * a Google Play services client: startActivityRecognition registers SolbedexActivityReceiver and
 * connects, onConnected asks for updates through a PendingIntent to SolbedexActivityService, and
 * the receiver leads back into the same location and beacon paths. LocationResultHandler and
 * SolbedexActivityReceiver hold this service and read and write its package-private fields, such
 * as mCtx, locationResult and mActivityRecognitionInProgress. When the interval is above 15, a
 * stored timestamp keeps beacon runs at least three minutes apart.
 */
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
import com.solbedex.logic.LocationCallback;
import com.solbedex.logic.SolbedexLocation;
import com.solbedex.util.ConfigReader;
import com.solbedex.wakelock.WakeLockManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

import java.util.Date;

/**
 * Solbedex Service class that runs on background and handles location updates / ibeacon service
 *
 */
public class SolbedexNotifyService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     *
     * Default Debug Flag */
    protected static final boolean DEBUG=false;

    /**
     * Static variables needed for Start/Stop Actions
     */
    static final String ACTION = "NotifyServiceAction";
    static final String STOP_SERVICE = "";
    static final int RQS_STOP_SERVICE = 1;


    /**
     * Constants for location update parameters and SharedPreferences Editors
     */
    private static final String PREF = "SolbeDexPrefs";
    /**
     * Milliseconds before the posted beacon timeout or shutdown runnable fires after scanning
     * starts.
     */
    private final int IBEACON_DETECTION_DELAY = 7000;
    float mBatteryPct;
    private final String TAG = "SolbedexNotifyService";


    /**
     * Final variables used for minimum diff time / battery levels and location update intervals
     */
    static final int THREE_MINUTES_MILLIS = 1000 * 60 * 3;
    /**
     * Threshold for the parsed interval setting. An interval of 15 or less, including the 0 passed
     * to parseIntOrDefault as its default, skips the three-minute spacing.
     */
    static final int FIFTEEN_SECONDS = 15;

    @Override
    public void onCreate() {
        super.onCreate();
        // mCtx is set only here, so the helper receivers and callback that use it work only after
        // onCreate.
        mCtx = this;
    }

    /**
     * Service is not an active component
     *
     * @return
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable; it is driven only by start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mActivityRecognitionInProgress = false;

        // The handlers stay null until a detection is first scheduled; removing the runnables
        // keeps a pending timeout from firing after cleanup.
        if (ActivityHandler != null) ActivityHandler.removeCallbacks(ActivityRunnable);
        if (IBeaconHandler != null) IBeaconHandler.removeCallbacks(IBeaconRunnable);

        // The flags keep unregisterReceiver from being called on a receiver that is not
        // registered, which throws IllegalArgumentException. They are reset because this cleanup
        // can also be run by SolbedexActivityReceiver.
        if (isIBeaconReceiverRegistered) {
            unregisterReceiver(iBeaconReceiver);
            isIBeaconReceiverRegistered = false;
        }

        if (isActivityRecognitionRegistered) {
            unregisterReceiver(onSolbedexActivityReceiver);
            isActivityRecognitionRegistered = false;
        }

        stopActivityUpdates();
        WakeLockManager.release();

    }

    /* Other Internal / Private Parts */

    /**
     * Ibeacon Receiver
     * Receives the iBeacon detection broadcasts
     */
    BroadcastReceiver iBeaconReceiver = new IBeaconReceiver(this);

    /**
     *
     * Activity Recognition Receiver
     * Receives the activity recognition results
     */
    BroadcastReceiver onSolbedexActivityReceiver = new SolbedexActivityReceiver(this);

    /**
     * Context for preferences, receivers and started services; from onCreate on it is the service
     * itself.
     */
    Context mCtx = null;
    Handler mMainThreadHandler = null;

    Location mLocation = null;
    AlertTask mTask = null;
    private PendingIntent mActivityRecognitionPendingIntent = null;
    private GoogleApiClient mActivityRecognitionClient = null;

    boolean isActivityRecognitionRegistered = false;
    /**
     * True while an activity-recognition connection or an activity-triggered request is under way.
     * startDetectionActivity, startActivityRecognition and SolbedexActivityReceiver skip their
     * work while it is set.
     */
    boolean mActivityRecognitionInProgress = false;

    /* IBEACON SPECIFIC */
    boolean isIBeaconReceiverRegistered = false;
    /**
     * True when the mode setting is "true"; in that case the battery and charging checks are
     * turned off.
     */
    boolean mode = false;
    Handler IBeaconHandler, ActivityHandler;
    private final int ACTIVITY_DELAY = 10000;
    public boolean iBeaconRequestSent;
    /**
     * Battery percentage below which a start command runs no detection and stops the service.
     */
    private final int MIN_BATTERY_LEVEL = 5;
    public IBeacon iBeacon;

    // Location constants
    public static final int MILLISECONDS_PER_SECOND = 1000;
    public static final int DETECTION_INTERVAL_SECONDS = 60 * 60;
    /**
     * One hour (1000 * 3600 ms) between activity updates, passed to requestActivityUpdates.
     */
    public static final int DETECTION_INTERVAL_MILLISECONDS =
            MILLISECONDS_PER_SECOND * DETECTION_INTERVAL_SECONDS;

    /**
     * Checks the battery state and the indoor/outdoor settings, then starts the matching detection
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        iBeaconRequestSent = false;

        // Cleared on every start, so a new start can begin activity recognition even if an earlier
        // attempt never finished.
        mActivityRecognitionInProgress = false;
        mode = false;

        // Checking power supply first before proceeding
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last
        // battery intent without subscribing to updates.
        Intent batteryStatus = mCtx.registerReceiver(null, ifilter);

        // Are we charging / charged?
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        // Determines whether the battery levels are sufficiently low to stop location updates
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // For example, level 3 on scale 100 gives 0.03, which is 3 percent and below
        // MIN_BATTERY_LEVEL.
        float batteryPct = level / (float) scale;

        boolean lowBatteryLevels = (batteryPct * 100) < MIN_BATTERY_LEVEL;

        String devMode = ConfigReader.getStringPreference(mCtx, "mode");
        if(devMode.length()<=0) devMode = "false";

        String hasIndoor=ConfigReader.getStringPreference(mCtx, "indoor");
        if(hasIndoor.length()<=0) hasIndoor=Boolean.toString(false);
        String hasOutdoor=ConfigReader.getStringPreference(mCtx, "outdoor");
        // Here a missing outdoor setting defaults to true, so a start with no settings at all
        // takes the activity recognition path.
        if(hasOutdoor.length()<=0) hasOutdoor=Boolean.toString(true);

        // Special Mode that when turned on, doesn't care about battery levels and states
        if (devMode.equals("true")) {
            mode = true;
            lowBatteryLevels = false;
            isCharging = false;
        }

        if(lowBatteryLevels && !mode) {
            Log.w(TAG, "Low Level Battery - Skipping location update...");
        }

        if (isCharging && !mode) {
            Log.w(TAG, "Device is charging - Skipping location update and stopping Notification Service");
        }

           // Low battery or charging skips all detection and stops the service in the else branch;
           // mode forces both to false.
           if (!lowBatteryLevels && !isCharging) {

            if(hasIndoor.equals("false") && hasOutdoor.equals("true")) {
                startDetectionActivity();
            }

            if(hasIndoor.equals("true") && hasOutdoor.equals("false")) {
                startDetectionImmediately();
            }
            if(hasIndoor.equals("true") && hasOutdoor.equals("true")) {
                int refresh_interval = ConfigReader.parseIntOrDefault(ConfigReader.getStringPreference(getApplicationContext(),"interval"),0);
                Date curDate = new Date();
                if(getLatestTimestamp().getTime()<=0) {
                    storeLatestTimestamp();
                }
                // With indoor and outdoor both true, an interval above 15 and less than three
                // minutes since the stored time goes through activity recognition first; otherwise
                // detection starts at once. A missing time was just stored, so the first such
                // start always takes the activity path.
                if(refresh_interval>FIFTEEN_SECONDS && (getLatestTimestamp().getTime()<=0 || (curDate.getTime()-getLatestTimestamp().getTime()) < THREE_MINUTES_MILLIS)) {
                    startDetectionActivity();
                } else {
                    startDetectionImmediately();
                }
            }

            // Any combination where neither setting is "true" stops the service.
            if(!(hasIndoor.equals("true")) && !(hasOutdoor.equals("true"))) {
                Log.e("SolbedexNotifyService", "Check your configuration. Looks like indoor/outdoor properties are not set properly. Use SolbeDex.setIndoorLocationService() and SolbeDex.setOutdoorLocationService()");
                stopSelf();
            }

        } else {
            // Stopping the service makes the system run the cleanup in onDestroy.
            stopSelf();
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it unless a new
        // start command arrives.
        return Service.START_NOT_STICKY;

    }


    /**
     * Start Detection for Movement before doing any location updating
     * To avoid too much battery drainage on periodic location updates
     */
    private void startDetectionActivity() {
        // Posts ActivityTimeoutRunnable to run after ACTIVITY_DELAY (10 s) on the current thread's
        // looper; the handler field lets onDestroy cancel it.
        if(!mActivityRecognitionInProgress) {
            startActivityRecognition();
            ActivityRunnable = new ActivityTimeoutRunnable(this);
            ActivityHandler = new Handler();
            ActivityHandler.postDelayed(ActivityRunnable, ACTIVITY_DELAY);
        }
    }

    Runnable ActivityRunnable;

    /**
     * Starts the indoor or combined detection without waiting for activity recognition
     */
    private void startDetectionImmediately() {
        // Settings are read again with outdoor defaulting to false, so when onStartCommand reached
        // here with outdoor unset, the indoor-only branch below runs.
        String hasIndoor=ConfigReader.getStringPreference(mCtx, "indoor");
        if(hasIndoor.length()<=0) hasIndoor=Boolean.toString(false);
        String hasOutdoor=ConfigReader.getStringPreference(mCtx, "outdoor");
        if(hasOutdoor.length()<=0) hasOutdoor=Boolean.toString(false);

        if(hasIndoor.equals("true") && hasOutdoor.equals("false")) {
            Date curDate = new Date();
            int refresh_interval = ConfigReader.parseIntOrDefault(ConfigReader.getStringPreference(getApplicationContext(),"interval"),0);

            if(getLatestTimestamp().getTime()<=0) {
                storeLatestTimestamp();
            }

            // True when the interval is 15 or less, or when the stored time is at least
            // THREE_MINUTES_MILLIS old. Indoor-only mode has no else branch, so nothing starts
            // inside the window.
            if (refresh_interval<=FIFTEEN_SECONDS || getLatestTimestamp().getTime()>0 && (curDate.getTime()-getLatestTimestamp().getTime()) >= THREE_MINUTES_MILLIS) {
                startIBeaconService();
                startIBeaconDetection();
                storeLatestTimestamp();
            }
        }

        if( hasIndoor.equals("true") && hasOutdoor.equals("true")) {
            // The combined path uses beacons only on API 18 or later with Bluetooth LE enabled;
            // otherwise it falls back to a location request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && checkBlueToothLEAvailability() ) {
                try {
                    /**
                     * 1. Start IBeacon Stack
                     * 2. Start Location Stack
                     */

                    Date curDate = new Date();
                    int refresh_interval = ConfigReader.parseIntOrDefault(ConfigReader.getStringPreference(getApplicationContext(),"interval"),0);
                    if(getLatestTimestamp().getTime()<=0) {
                        storeLatestTimestamp();
                    }

                    if (refresh_interval<=FIFTEEN_SECONDS || getLatestTimestamp().getTime()>0 && (curDate.getTime()-getLatestTimestamp().getTime()) >= THREE_MINUTES_MILLIS) {
                        startIBeaconService();
                        startIBeaconAndOutdoorDetection();
                        storeLatestTimestamp();
                    } else {
                        // Inside the three-minute window with a longer interval, only a location
                        // is requested, and the stored time is left unchanged.
                        if( refresh_interval > FIFTEEN_SECONDS ) {
                            new SolbedexLocation().requestLocation(mCtx, locationResult);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    new SolbedexLocation().requestLocation(mCtx, locationResult);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Holds the runnable posted last, either a timeout or a shutdown runnable, so onDestroy can
     * cancel it.
     */
    Runnable IBeaconRunnable;
    private void startIBeaconDetection() {
        // The flag keeps the same receiver from being registered twice when detection restarts;
        // the timeout is still posted on every call.
        if (!isIBeaconReceiverRegistered) {
            final IntentFilter iBeaconIntentFilter = new IntentFilter();
            iBeaconIntentFilter.addAction("com.solbedex.ibeacon.detected");

            registerReceiver(iBeaconReceiver, iBeaconIntentFilter);
            isIBeaconReceiverRegistered = true;
        }
        IBeaconRunnable = new IBeaconTimeoutRunnable(this);
        IBeaconHandler = new Handler();
        // After IBEACON_DETECTION_DELAY (7 s), IBeaconTimeoutRunnable runs on this thread's
        // looper.
        IBeaconHandler.postDelayed(IBeaconRunnable, IBEACON_DETECTION_DELAY);
    }

    /**
     * Methods for Building the Smart Location, Beacon and Geofencing Services
     */
    final void startIBeaconAndOutdoorDetection() {
        if (!isIBeaconReceiverRegistered) {
            final IntentFilter iBeaconIntentFilter = new IntentFilter();
            iBeaconIntentFilter.addAction("com.solbedex.ibeacon.detected");

            registerReceiver(iBeaconReceiver, iBeaconIntentFilter);
            isIBeaconReceiverRegistered = true;
            Log.d(TAG,"iBeaconReceiver Started!");
        }

        // Same receiver setup as startIBeaconDetection, but the delayed task here is
        // ServiceShutdownRunnable.
        IBeaconRunnable = new ServiceShutdownRunnable(this);
        IBeaconHandler = new Handler();
        IBeaconHandler.postDelayed(IBeaconRunnable, IBEACON_DETECTION_DELAY);
    }

    private void startActivityRecognition() {

        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(mCtx);

        // Without Google Play services only a warning is logged; the caller still posts its
        // activity timeout.
        if (ConnectionResult.SUCCESS == resultCode) {
            /**
             * Register the activity receiver and connect the client
             */
            if (!mActivityRecognitionInProgress) {
                // Both flags are set before connect() so a repeated start does not build a second
                // client; the receiver flag lets onDestroy unregister it. A client left from an
                // earlier start is disconnected before it is replaced.
                mActivityRecognitionInProgress = true;
                isActivityRecognitionRegistered = true;
                stopActivityUpdates();
                mActivityRecognitionClient = new GoogleApiClient.Builder(mCtx)
                        .addApi(ActivityRecognition.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                /* Start Static Update Receiver For Activity Recognition Response
                 */
                final IntentFilter onSolbedexActivityIntentFilter =
                        new IntentFilter();
                onSolbedexActivityIntentFilter.addAction("com.solbedex.activity.detected");

                // Registered before connect(), so the receiver is in place before onConnected
                // requests any updates.
                registerReceiver(onSolbedexActivityReceiver, onSolbedexActivityIntentFilter);
                mActivityRecognitionClient.connect();
            } else {
                // With a request already in progress, any existing client is torn down instead of
                // a second one being started.
                stopActivityUpdates();
            }
        } else {
            Log.w(TAG, "Google Play Service is not available...");
        }
    }

    /**
     * Removes activity updates if the client is connected or connecting, then disconnects it
     */
    final void stopActivityUpdates() {
        if (mActivityRecognitionClient != null) {
            if (mActivityRecognitionClient.isConnected()
                    || mActivityRecognitionClient.isConnecting()) {
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                        mActivityRecognitionClient,
                        mActivityRecognitionPendingIntent
                );
            }
            mActivityRecognitionClient.disconnect();
            // Nulling the client means repeated calls, from onDestroy or from the receiver, do
            // nothing further.
            mActivityRecognitionClient = null;
        }
    }

    /**
     * Returns the last stored counter timestamp
     *
     * @return
     */
    final Date getLatestTimestamp() {
        SharedPreferences prefs = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Returns the epoch Date (0 ms) when no time was stored; callers test getTime() <= 0 for
        // that case.
        return new Date(prefs.getLong("LastCounterTimestamp", 0L));
    }

    /**
     * Stores the current time as the latest counter timestamp
     */
    final void storeLatestTimestamp() {
        final SharedPreferences prefs = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("LastCounterTimestamp", (new Date()).getTime());
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // an immediate getLatestTimestamp sees the new value.
        editor.apply();
    }

    /**
     * Preference keys; LocationResultHandler uses the same literal strings for the registration id
     * and coordinates.
     */
    private final String REG_ID = "regID";
    private final String TAGS = "tags";
    private final String LNG = "longitude";
    private final String LAT = "latitude";

    /**
     * Start iBeacon Service from the app
     */
    public void startIBeaconService() {
        // Starts nothing below API 18 or without enabled Bluetooth LE. The indoor-only path in
        // startDetectionImmediately relies on this check alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && checkBlueToothLEAvailability()) {
            Intent i = new Intent(mCtx, IBeaconService.class);
            mCtx.startService(i);
        }
    }

    /**
     * Handles the location results
     */
    LocationCallback locationResult = new LocationResultHandler(this);

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Turn off the request flag
        mActivityRecognitionInProgress = false;

        // Only failures without a resolution are logged; clearing the flag above lets a later
        // start or broadcast try again.
        if (!connectionResult.hasResolution()) {
            // Get the error code
            int errorCode = connectionResult.getErrorCode();

            Log.e(TAG, "Connection Error: " + errorCode);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection suspended");
    }

    /*
    * Called by Location Services when the request to connect the
    * client finishes successfully. At this point, you can
    * request the current location or start periodic updates
    */
    @Override
    public void onConnected(Bundle dataBundle) {

        // FLAG_CANCEL_CURRENT below replaces any PendingIntent from an earlier connection, so only
        // the newest one delivers activity results to SolbedexActivityService.
        Intent intent = new Intent(mCtx, SolbedexActivityService.class);

        // Create a PendingIntent that Location Services uses to send activity responses
        mActivityRecognitionPendingIntent = PendingIntent.getService(
                mCtx,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Send a request to Location Services to send activity responses
        // To the PendingIntent created above
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                mActivityRecognitionClient,
                DETECTION_INTERVAL_MILLISECONDS,
                mActivityRecognitionPendingIntent);

        // Cleared once updates are requested, so SolbedexActivityReceiver accepts the first
        // activity broadcast.
        mActivityRecognitionInProgress = false;

    }

    final String getUserTags() {
        // Returns null when tags were never stored, and otherwise the stored string;
        // LocationResultHandler passes either one to AlertTask.
        SharedPreferences prefs = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);

        if (prefs.contains(TAGS)) {
            return prefs.getString(TAGS, "");
        } else {
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean checkBlueToothLEAvailability() {
        boolean canProceed = false;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.w(TAG, "Bluetooth LE not supported by this device");
        } else {

            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter.isEnabled()) {
                canProceed = true;
            } else {
                Log.w(TAG, "Bluetooth LE is not enabled on this device");
            }

        }
        return canProceed;
    }

}
