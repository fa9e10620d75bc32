package com.solbedex.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.solbedex.wakelock.WakeLockManager;
import com.solbedex.util.ConfigReader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * <p>
 * Checks connectivity, Google Play Services and the GCM registration, then
 * starts SolbedexNotifyService unless the configured silence time is on.
 */
@SuppressLint("LongLogTag")
public class SolbedexNotifyServiceReceiver extends BroadcastReceiver {
    
	public static int STATE_ENABLED = 1;
	public static int STATE_DISABLED = 2;
    public static int STATE_UNKNOWN = 0;
    
    static boolean devMode = true;
    
    private final String regIdKey = "regID"; 
    String registrationId;
    GoogleCloudMessaging gcm = null;
    
    Context context;
           
	@Override
	public void onReceive(Context context, Intent intent) {
				
		this.context = context;
						
		// Any value other than exactly "yes" turns dev mode off. devMode is static, so this also
		// switches logging in storeRegistrationId and RegistrationTask.
		if(ConfigReader.getStringPreference(this.context, "dev_mode").equals("yes")){
			devMode = true;
		} else {
			devMode = false;
		}
		
		//Getting current hour of the day
		Calendar calendar = Calendar.getInstance();
		// HOUR_OF_DAY is 0 to 23 in local time, on the same scale as the silence start and stop
		// hours.
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        
		//Check Internet connection
        // show no connectivity message
		boolean connectivityAvailable = false;
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null NetworkInfo means no active network. Only Wi-Fi and mobile types count as
        // connected.
        if(ni != null) {
        	if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
        		connectivityAvailable = true;
            }
            if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
            	connectivityAvailable = true;
            }
        }
        
        if(!connectivityAvailable){
        	Log.w("** SolbedexNotifyServiceReceiver **", "No connectivity with Wi-Fi, GPRS, UMTS, etc. available");
        } else {
        	//Internet Connection available
        	//Checking for Google Play Services
        	boolean playServicesAvailable = false;
        	int googlePlayServicesResultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context);
        	if(googlePlayServicesResultCode != ConnectionResult.SUCCESS){
        		//Google Play Services unavailable (from com.google.android.gms.common)
        		// The recoverable flag is computed but never acted on; any non-SUCCESS result is
        		// treated as unavailable.
        		GooglePlayServicesUtil.isUserRecoverableError(googlePlayServicesResultCode);
            } else {
            	//Google Play Services Available
            	playServicesAvailable = true;
            }
        	
        	if(!playServicesAvailable){
        		Log.e("** SolbedexNotifyServiceReceiver **", "This device does not support Google Play Services.");
        	} else {
        		//Google Play Services Available (The device can connect to Google Play services and is up to date)
        		//Register App for GCM push
        		gcm = GoogleCloudMessaging.getInstance(context);
        		
        		//Retriving registration Id from storage
        		registrationId = getRegistrationId(context);
        		// An empty id means it was never stored, or the app version changed, or the 48
        		// hour expiry passed. Registration then runs asynchronously, so registrationId is
        		// still empty below on this call.
        		if (registrationId.isEmpty()) {                    			
        			//Device not yet registered, Register GCM services
        			RegistrationTask registration = new RegistrationTask(this);
                	// The task writes registrationId and the preferences when it finishes, so the
                	// service can start on a later broadcast.
                	registration.execute(null, null, null);
        		}
        		
            	//Starting or not the main service
                String tmpSilenceStart = "", tmpSilenceStop = "";
                int silenceStart = 0, silenceStop = 0;
			            							
				tmpSilenceStart = ConfigReader.getStringPreference(this.context, "silence_start");
				// A missing or unparsable start falls back to 23 and a missing stop to 5, giving a
				// default overnight window.
				silenceStart	= ConfigReader.parseIntOrDefault(tmpSilenceStart, 23);
				tmpSilenceStop	= ConfigReader.getStringPreference(this.context, "silence_stop");
				silenceStop		= ConfigReader.parseIntOrDefault(tmpSilenceStop, 5);
			
				//Check Silence Time Setting
				boolean offlineMode = false;
				// The service never starts while the registration id is empty, which includes the
				// call that just launched registration.
				if(!registrationId.isEmpty()){
					// A stop hour earlier than the start hour means the window wraps past
					// midnight. With 23 and 5, hours 6 to 22 are active and hours 23 and 0 to 5
					// are silent, both ends included.
					if(silenceStop < silenceStart) {
						if((currentHour < silenceStart) && (currentHour > silenceStop)){
							offlineMode = false;								
						} else {
							Log.i("** SolbedexNotifyServiceReceiver **", "Silence Time On");
							offlineMode = true;
						}
					}else{
						// In the non-wrapping case both ends are excluded. With start 9 and stop
						// 17, hours 10 to 16 are silent and 9 and 17 are active. If start equals
						// stop, nothing is silent.
						if((currentHour > silenceStart) && (currentHour < silenceStop)){
							Log.i("** SolbedexNotifyServiceReceiver **", "Silence Time On");
							offlineMode = true;
						} else {
							offlineMode = false;
						}
					}
					
					if(!offlineMode){
						//Start Service
						WakeLockManager.acquire(this.context);
						Intent serviceIntent = new Intent(this.context, SolbedexNotifyService.class);
						// SolbedexNotifyService releases the wake lock in its onDestroy.
						this.context.startService(serviceIntent);
					}
				}
        	}
        }        	
	}
	
	/**
	 * <p>
	 * Get registration Id from Shared Preferences
	 * @param context
	 * @return Registration Id
	 */
    private String getRegistrationId(Context context) {
    	// "SolbeDexPrefs" is the same file every class here reads and writes, so the key names must
    	// stay in step across classes.
    	SharedPreferences prefs = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
		String registrationId = prefs.getString(regIdKey, "");
        if (registrationId.length() == 0) {
        	if(devMode) {Log.w("** SolbedexNotifyServiceReceiver **", "Registration not found.");}
            return "";
        }
       
        // Check if app was updated; if so, it must clear registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    // The stored version defaults to Integer.MIN_VALUE when absent, so an id stored without a
	    // version never matches and counts as invalid.
	    if (registeredVersion != currentVersion || isRegistrationExpired()) {
	    	if(devMode) {Log.i("** SolbedexNotifyServiceReceiver **", "App version changed or registration expired.");}
	        return "";
	    }
        return registrationId;
    }

    /**
     * This returns the manifest versionCode and is used both to store and to check registration
     * validity.
     */
    static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
    
    /**
     * 1000 * 3600 * 48 = 172,800,000 ms, which fits in int before being widened to long.
     */
    private static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 48; // 48 hours 
    private boolean isRegistrationExpired() {
		              
    	final SharedPreferences prefs = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
        // checks if the information is not stale
        long expirationTime = prefs.getLong("onServerExpirationTimeMs", -1);
        // A missing expiry reads as -1, so the registration is always expired.
        return System.currentTimeMillis() > expirationTime;
    }
    
    /**
     * <p>
     * Stores the registration ID and the app versionCode in the application's shared preferences. 
     * @param registrationId
     */
    static void storeRegistrationId(Context context, String registrationId) {
        
    	final SharedPreferences prefs = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        if(devMode) {Log.i("** SolbedexNotifyServiceReceiver **", "Saving regId: " + registrationId + " on app version " + appVersion);}
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("regID", registrationId);
        // The id, version and expiry are written in one commit so they stay consistent with each
        // other.
        editor.putInt("appVersion", appVersion);
        // Set expiration date
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        if(devMode) {Log.i("** SolbedexNotifyServiceReceiver **", "Setting registration expiry time to " + new Timestamp(expirationTime));}
        editor.putLong("onServerExpirationTimeMs", expirationTime);
        // commit writes synchronously. This runs on the RegistrationTask background thread.
        editor.commit();
    }        
}
