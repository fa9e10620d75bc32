/*
 * Runs one detection cycle, started by the receiver while a wake lock is held. `onStartCommand`
 * skips the work on low battery or while charging, unless dev mode is on. Otherwise it connects an
 * activity recognition client whose updates go to `SolbedexActivityService`, and listens for
 * "com.solbedex.activity.detected" broadcasts. A detected activity that matches `motion_filter`
 * triggers a location fix. `locationResult` saves the coordinates and starts `GeoNamesAsyncTask`.
 * `onDestroy` tears everything down and releases the wake lock. It is called by the platform, by a
 * delayed runnable after 7000 ms, and when an activity does not match.
 */
package com.solbedex.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.solbedex.async.GeoNamesAsyncTask;
import com.solbedex.logic.SolbeDexLocation;
import com.solbedex.utils.ReadProperties;
import com.solbedex.wakelock.WakeLockManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.ActivityRecognitionClient;

public class SolbedexNotifyService extends Service implements
    GooglePlayServicesClient.ConnectionCallbacks,
	GooglePlayServicesClient.OnConnectionFailedListener {

  Handler mMainThreadHandler = null;
  Context mCtx = null;
  private final String TAG = "SolbedexNotifyService";
  static final String ACTION = "NotifyServiceAction";
  static final String STOP_SERVICE = "";
  static final int RQS_STOP_SERVICE = 1;
  private static final String PREF = "SolbeDexPrefs";
  private final String SETTING_REG_ID = "regID";
  private final String SETTING_TAGS = "tags";
  private final String SETTING_LNG = "longitude";
  private final String SETTING_LAT = "latitude";
  private final int MIN_BATTERY_LEVEL = 10;
  private final int ACTIVITY_DELAY = 7000;
  Location mLocation = null;
  GeoNamesAsyncTask mTask = null;
  float mBatteryPct;
  private Handler activityHandler;
  private Runnable ActivityRunnable;
  
  @Override
  public void onCreate() {
	super.onCreate();
	mCtx = this;
  }
  
  public int onStartCommand(Intent intent, int flags, int startId) {
		  
	mActivityRecognitionInProgress = false;
	boolean mode = false;
	boolean lowBattery = false;
	boolean isCharging = false;
	IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	// Passing a null receiver registers nothing and just returns the last sticky
	// `ACTION_BATTERY_CHANGED` intent.
	Intent batteryStatus = mCtx.registerReceiver(null, ifilter);
		  
	int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	// For example, level 45 and scale 100 give 45.0; anything under `MIN_BATTERY_LEVEL` (10)
	// counts as low battery.
	float batteryPct = level / (float)scale * 100;
	
	lowBattery = batteryPct < MIN_BATTERY_LEVEL ? true : false;
	
	int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	
	// A full battery counts as charging too, so a plugged-in device skips the work.
	isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
	              status == BatteryManager.BATTERY_STATUS_FULL;
	
	String dev_mode = ReadProperties.readProperties(mCtx,"dev_mode");
	
	// Dev mode clears both flags, so the check below always takes the work branch.
	if(dev_mode.equals("yes")) {
		mode = true;
		lowBattery = false;
		isCharging = false;
	}
  
  // These two checks only log; the decision is made at the branch that follows.
  if (lowBattery && !mode) {
	Log.w(TAG, "Low Level Battery - Skipping location update...");
  }
  
  if(isCharging && !mode) {
	Log.w(TAG, "Device is charging - Skipping location update and stopping Notification Service");
  }

  // The `Handler` binds to the thread running `onStartCommand`. After `ACTIVITY_DELAY` (7000 ms)
  // the runnable calls `onDestroy` directly, which ends recognition and releases the wake lock
  // even if no matching activity arrived.
  if(!lowBattery && !isCharging) {
	
	startActivityRecognition();
	// Stop listening for activity updates after a short delay
	ActivityRunnable = new Runnable() {
	     public void run() {              
		              onDestroy();
	      }
	};
	activityHandler = new Handler();
	activityHandler.postDelayed(ActivityRunnable, ACTIVITY_DELAY);
	
  }
  else {
	  // Stopping here lets the platform run `onDestroy`, which releases the wake lock the receiver
	  // acquired.
	  stopSelf();
  }
	  
  // The service is not restarted if killed; the next alarm broadcast starts a fresh cycle.
  return START_NOT_STICKY;
}

//-------------------------------------------------------------------------//

// Methods for activity recognition...
/*
 * Constants for location update parameters
 */
// Milliseconds per second
public static final int MILLISECONDS_PER_SECOND = 1000;

// The update interval
public static final int DETECTION_INTERVAL_SECONDS = 20;

// Update interval in milliseconds
public static final int DETECTION_INTERVAL_MILLISECONDS =
		MILLISECONDS_PER_SECOND * DETECTION_INTERVAL_SECONDS;

// Stores the PendingIntent used to request activity recognition updates
private PendingIntent mActivityRecognitionPendingIntent = null;
// Stores the current instantiation of the activity recognition client
private ActivityRecognitionClient mActivityRecognitionClient = null;

// Flag that indicates if a request is underway.
private boolean mActivityRecognitionInProgress;

/**
 * Work goes ahead only when Play services reports `SUCCESS`. The broadcast receiver is registered
 * before `connect()`, so detections that arrive after the client connects are not missed. The
 * actual update request happens in `onConnected`.
 */
private void startActivityRecognition() {

	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mCtx);
    if (resultCode == ConnectionResult.SUCCESS) {
		mActivityRecognitionInProgress = false;
        mActivityRecognitionClient = new ActivityRecognitionClient(mCtx, this, this);
        if (!mActivityRecognitionInProgress) {
			mActivityRecognitionInProgress = true;
			// This flag guards `unregisterReceiver` in `onDestroy`. Unregistering a receiver that
			// is not registered throws `IllegalArgumentException`, and `onDestroy` can run more
			// than once.
			isActivityRecognitionRegistered = true;

			IntentFilter iff = new IntentFilter(
			   "com.solbedex.activity.detected");
			 registerReceiver(onActivityReceiver, iff);

		    Intent i = new Intent(mCtx, SolbedexActivityService.class);
			// `FLAG_CANCEL_CURRENT` drops any earlier `PendingIntent` for this target, so updates
			// go only to the one created here.
			mActivityRecognitionPendingIntent = PendingIntent.getService(mCtx, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
			mActivityRecognitionClient.connect();
        } else {
			mActivityRecognitionInProgress = false;
			isActivityRecognitionRegistered = false;
		    mActivityRecognitionClient.disconnect();
        }
	}
	else {
		// Nothing is registered in this case, and cleanup waits for the delayed runnable.
		Log.w(TAG,"Google Play Service is not available...");
	}
}

@Override
public void onDestroy() {
  super.onDestroy();
  if (activityHandler != null) {
	  // Removes the pending runnable so it cannot call `onDestroy` again after teardown.
	  activityHandler.removeCallbacks(ActivityRunnable);
  }
  if (isActivityRecognitionRegistered) {
	  this.unregisterReceiver(onActivityReceiver);
	  isActivityRecognitionRegistered = false;
  }
  if (mActivityRecognitionClient != null) {
	  // Removing updates needs a live connection; `disconnect` is still called either way.
	  if (mActivityRecognitionClient.isConnected()) {
		  mActivityRecognitionClient.removeActivityUpdates(mActivityRecognitionPendingIntent);
	  }
	  mActivityRecognitionClient.disconnect();
	  mActivityRecognitionClient = null;
  }
  WakeLockManager.release();
}

@Override
public IBinder onBind(Intent intent) {
	return null;
}

private boolean isActivityRecognitionRegistered;
private BroadcastReceiver onActivityReceiver = new BroadcastReceiver() {

   @Override
   public void onReceive(Context context, Intent intent) {

	   String activityName = intent.getStringExtra("activityName");
	   String motion_filter = ReadProperties.readProperties(mCtx,"motion_filter");

	   // A filter shorter than five characters is treated as invalid and replaced by "on_foot".
	   if(motion_filter.length()<5) {
		   Log.e(TAG,"Error in solbedex.properties file - Check the motion_filter attribute! Setting up to 'walking from now...'");
		   motion_filter = "on_foot";
	   }

	   // User-facing names become activity names, and the result is used as a regular expression.
	   // For example, "walking|driving" becomes "on_foot|in_vehicle", which fully matches
	   // "in_vehicle". The "still" and "tilting" replacements leave the text unchanged.
	   motion_filter = motion_filter.replace("walking", "on_foot");
	   motion_filter = motion_filter.replace("still", "still");
	   motion_filter = motion_filter.replace("driving", "in_vehicle");
	   motion_filter = motion_filter.replace("tilting", "tilting");
	   motion_filter = motion_filter.replace("cycling", "on_bicycle");

	   if(activityName.matches(motion_filter)) {
		   SolbeDexLocation myLocation = new SolbeDexLocation();
		   try {
			   // The in-progress flag is set only if `init` returns without being interrupted.
			   myLocation.init(mCtx, locationResult);
			   mActivityRecognitionInProgress = true;
		   } catch (InterruptedException e) {
			   e.printStackTrace();
		   }
	   }
	   else {
		   // A non-matching activity ends the cycle at once instead of waiting for the delayed
		   // runnable.
		   onDestroy();
	   }
   }
};

@Override
public void onConnectionFailed(ConnectionResult connectionResult) {
	mActivityRecognitionInProgress = false;
	// Only failures without a resolution are logged; no retry is made.
	if (!connectionResult.hasResolution()) {
		int errorCode = connectionResult.getErrorCode();
		Log.e(TAG, "Connection Error: " + errorCode);
	}
}

@Override
public void onConnected(Bundle bundle) {
	// Updates are requested every DETECTION_INTERVAL_MILLISECONDS, 20 * 1000 = 20000 ms, delivered
	// through the PendingIntent.
	// The client stays connected so that onDestroy can remove the updates again.
	mActivityRecognitionClient.requestActivityUpdates(DETECTION_INTERVAL_MILLISECONDS, mActivityRecognitionPendingIntent);
	mActivityRecognitionInProgress = false;
}

@Override
public void onDisconnected() {
  // Updates are removed only when a `PendingIntent` exists, and the client reference is dropped so
  // `onDestroy` skips it.
  mActivityRecognitionInProgress = false;
  if (mActivityRecognitionClient != null) {
     if (mActivityRecognitionPendingIntent != null) {
	    mActivityRecognitionClient.removeActivityUpdates(mActivityRecognitionPendingIntent);
     }
     mActivityRecognitionClient = null;
  }
}

//------------------------------------------------------------------------//
  // end activity recognition methods

SolbeDexLocation.LocationResult locationResult = new SolbeDexLocation.LocationResult(){

@Override
public void gotLocation(Location location, float accuracy, float speed, boolean useGPS) {
	  
	// The coordinates are stored as decimal strings from `Double.toString`. `regID` stays null
	// when no registration was saved, and `tags` stays null when none are set.
	if(location!=null) {
		String myLatitude = null;
		String myLongitude = null;
		String regID = null;

		String tags = null;
  
		myLatitude = Double.toString(location.getLatitude());
		myLongitude = Double.toString(location.getLongitude());
  
  		// Latitude and longitude are saved as strings under SolbeDexPrefs before the request is
  		// sent.
  		SharedPreferences settings = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
  		SharedPreferences.Editor prefEditor = settings.edit();
  		prefEditor.putString(SETTING_LNG, myLongitude );
  		prefEditor.putString(SETTING_LAT, myLatitude );
  		prefEditor.commit();
		
		String androidID = android.provider.Settings.Secure.getString(mCtx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);	    
		if (settings.contains(SETTING_REG_ID)) {
			regID = settings.getString(SETTING_REG_ID, null);
		}
		tags = getUserTags();
		
		String business_key = ReadProperties.readProperties(mCtx,"business_key");
		
		// The nine values are passed positionally, so reordering them changes what the task
		// receives at each index.
		new GeoNamesAsyncTask(mCtx).execute(myLatitude, myLongitude, tags, androidID, regID,
						   accuracy, useGPS, speed, business_key);
  
  	} else {
  		Log.e(TAG, "Returned location is null");
  	}
  }     
}; 

/**
 * Returns null when no tags key exists, which differs from a stored empty string.
 */
private String getUserTags() {
  SharedPreferences settings = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
  if (settings.contains(SETTING_TAGS)) {
    return settings.getString(SETTING_TAGS, "");
  }
  return null;
}


}
