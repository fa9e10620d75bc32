/*
 * Handles each alarm broadcast and decides whether to start `SolbedexNotifyService`. It requires
 * an active Wi-Fi or mobile network, available Play services, a valid GCM registration id, and an
 * hour outside the configured silence window; only then does it acquire the wake lock and start
 * the service. The id is kept in "SolbeDexPrefs" together with the app version and an expiry time.
 * A missing or stale id triggers background re-registration. `onReceive` sets the fields `ctx`,
 * `regID`, `gcm` and `log` first, because the helper methods read them.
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
import android.os.AsyncTask;
import android.util.Log;

import com.solbedex.wakelock.WakeLockManager;
import com.solbedex.utils.ReadProperties;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;

public class SolbedexNotifyServiceReceiver extends BroadcastReceiver {
  
  public static int TYPE_WIFI = 1;
  public static int TYPE_MOBILE = 2;
  public static int TYPE_NOT_CONNECTED = 0;
  private final String SETTING_REG_ID = "regID";

  private static final String PROPERTY_APP_VERSION = "appVersion";
  private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
  
  static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
  
  private static final String TAG = "** SolbedexNotifyServiceReceiver **";
  static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
  
  GoogleCloudMessaging gcm = null;
  Context ctx;
  String regID;
  boolean log;
  /**
   * 1000 * 3600 * 48 = 172800000 ms (48 hours), which fits in int before widening.
   */
  public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 48;
  
  @Override
  public void onReceive(Context context, Intent intent) {
	  
	  ctx = context;
	  String dev_mode = ReadProperties.readProperties(ctx,"dev_mode");
	  if(dev_mode.equals("yes")) {
		  log = true;
	  }
	  else {
		  log = false;
	  }
	  
      // get current time
      int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
      
      // Without a network, the receiver returns before any registration or service start.
      boolean conn = getConnectivityStatus(ctx);
      
      if (!conn) {
          Log.w(TAG, "No connectivity with Wi-Fi, GPRS, UMTS, etc. available");
          return;
      }
	  
	  if(checkPlayServices()) {
		  gcm = GoogleCloudMessaging.getInstance(ctx);
		  regID = getRegistrationId(ctx);
		
		  // `registerBackground` runs on another thread and this call does not wait for it. The
		  // check below therefore sees the id as it was read here, so a freshly fetched id usually
		  // takes effect on a later alarm.
		  if (regID.isEmpty()) {
			  registerBackground();
		  }
		  
		  int silence_start = Integer.parseInt(ReadProperties.readProperties(ctx,"silence_start"));
		  int silence_stop = Integer.parseInt(ReadProperties.readProperties(ctx,"silence_stop"));
		  
		  // The wake lock is held from here until SolbedexNotifyService is destroyed, so the device
		  // stays awake while the service does its work.
		  if (conn && !regID.isEmpty() && !isSilenceTime(hour, silence_start, silence_stop)) {
	       WakeLockManager.acquire(ctx);
	       Intent startIntent = new Intent(ctx, SolbedexNotifyService.class);
	       ctx.startService(startIntent);
		  }
		  
		  
	  	} 
	  	else {
	  		Log.e(TAG, "This device does not support Google Play Services.");
		  }
	  	
	  
  }
  
  /**
   * When the window wraps midnight (`silence_stop` < `silence_start`), both ends are inclusive:
   * with 22 and 6, hours 22, 23, 3 and 6 are silent and 12 is not. Otherwise both ends are
   * exclusive: with 9 and 17, hour 12 is silent but 9 and 17 are not. Equal start and stop never
   * count as silent.
   */
  private boolean isSilenceTime(int hour, int silence_start, int silence_stop) {
	  if(silence_stop<silence_start) {
		  if(hour<silence_start && hour>silence_stop) {
			  return false;
		  }
		  else {
			  if(log) Log.i(TAG,"Silence Time On");
			  return true;
		  }
	  }
	  else {
		  if(hour>silence_start && hour<silence_stop) {
			  if(log) Log.i(TAG,"Silence Time On");
			  return true;
		  }
		  else {
			  return false;
		  }
	  }
  }
  
  /**
   * Only an active Wi-Fi or mobile network returns true; any other network type counts as no
   * connectivity.
   */
  public static boolean getConnectivityStatus(Context context) {
      ConnectivityManager cm = (ConnectivityManager) context
              .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      if (null != activeNetwork) {
          if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
              return true;

          if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
              return true;
      }
      return false;
  }
  
  
  /**
   * Returns "" when no id is stored, when it was saved under a different app version, or when it
   * has expired; each case makes `onReceive` re-register.
   */
  private String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString(SETTING_REG_ID, "");
	    if (registrationId.length() == 0) {
	    		if(log) Log.w(TAG,"Registration not found.");
	    		return "";
	    }
	    // a registration from another app version or an expired one is discarded
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion || isRegistrationExpired()) {
	    		if(log) Log.i(TAG,"App version changed or registration expired.");
	      return "";
	    }
	    return registrationId;
  }
	  
  private SharedPreferences getGCMPreferences(Context ctx) {
	    return ctx.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
  }
  
  private void registerBackground() {
	  // `gcm.register` does network I/O, so it runs off the main thread. On `IOException` nothing
	  // is stored, so the next alarm finds no id and tries again.
	  new AsyncTask<Object, Object, Object>() {
          @Override
          protected Object doInBackground(Object... params) {
              try {
                  if (gcm == null) {
                      gcm = GoogleCloudMessaging.getInstance(ctx);
                  }
                  regID = gcm.register(SENDER_ID);
                  if(log) Log.i(TAG,"Device registered, registration id=" + regID);
                  storeRegistrationId(ctx, regID);
              } catch (IOException ex) {
                  Log.e(TAG,"Error :" + ex.getMessage());
              }
              return null;
          }  
      }.execute(null, null, null);
  }  
  
  private static int getAppVersion(Context context) {
      try {
          PackageInfo packageInfo = context.getPackageManager()
                  .getPackageInfo(context.getPackageName(), 0);
          return packageInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
          // should never happen
          throw new RuntimeException("Could not get package name: " + e);
      }
  }
  
  private boolean isRegistrationExpired() {
	    final SharedPreferences prefs = getGCMPreferences(ctx);
	    // checks if the information is not stale
	    long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME,
	            -1);
	    if (System.currentTimeMillis() > expirationTime) {
	    		return true;
	    }
	    return false;
  }
  
  /**
   * Saves the id together with the current `versionCode` and an expiry 48 hours from now, which
   * are the two values `getRegistrationId` checks.
   */
  private void storeRegistrationId(Context context, String regId) {
	  
	  final SharedPreferences prefs = getGCMPreferences(context);
	  int appVersion = getAppVersion(context);
	  if(log) Log.i(TAG,"Saving regId: " + regId + " on app version " + appVersion);
	  SharedPreferences.Editor editor = prefs.edit();
	  editor.putString(SETTING_REG_ID, regId);
	  editor.putInt(PROPERTY_APP_VERSION, appVersion);
	  long expirationTime = System.currentTimeMillis()
	            + REGISTRATION_EXPIRY_TIME_MS;
	  
	  if(log) Log.i(TAG,"Setting registration expiry time to "
	        + new Timestamp(expirationTime));
	  editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
	  editor.commit();
  }
  
  private boolean checkPlayServices() {
    final int resultCode = GooglePlayServicesUtil
            .isGooglePlayServicesAvailable(ctx);
    // Any result other than `SUCCESS` makes `onReceive` skip registration and the service start.
    if (resultCode != ConnectionResult.SUCCESS) {
        GooglePlayServicesUtil.isUserRecoverableError(resultCode);
        return false;
    }
    return true;
 }
}
