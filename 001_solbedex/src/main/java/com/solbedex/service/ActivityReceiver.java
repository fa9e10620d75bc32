/*
 * Handles an activity-recognition broadcast by deciding whether to locate the device, and how. It
 * always stops activity updates first. Then, guarded by the service's in-progress flag, it checks
 * the reported activity against the configured motion filter and the indoor and outdoor
 * preferences. A mismatch, or outdoor not being "true", ends the cycle through service.onDestroy.
 * Otherwise it either requests a location through SolbedexLocation, passing
 * service.locationResult, or starts iBeacon and outdoor detection on the shared service.
 */
package com.solbedex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.solbedex.logic.SolbedexLocation;
import com.solbedex.util.ConfigReader;

import java.text.ParseException;
import java.util.Date;

/**
 * Holds no state of its own: every flag, handler and timestamp it touches belongs to the service
 * and is shared with the other receivers and runnables.
 */
final class ActivityReceiver extends BroadcastReceiver {
	
	final SolbedexNotifyService service;
	
	ActivityReceiver(SolbedexNotifyService service){
		this.service = service;
	}
     
    @Override
    public final void onReceive(Context context, Intent intent) {

    	SolbedexLocation solbedexLocation = null;
        
        // Disconnecting Activity Recognition services
        service.stopActivityUpdates();

        // The flag drops overlapping broadcasts. It is cleared in LocationUpdateCallback, or by
        // service.onDestroy on a path that requests no location.
        if(!service.mActivityRecognitionInProgress){
        	service.mActivityRecognitionInProgress = true;
        	
        	//get the current activity
        	String mostProbableActivity = intent.getStringExtra("activityName");
        	Log.d("SolbedexNotifyService", "Your current activity is: " + mostProbableActivity);
            
        	String activityFilter = ConfigReader.getStringPreference(service.mCtx, "motion");    
            // A filter shorter than five characters, including an empty preference, counts as
            // misconfigured; "still" is exactly five long and passes.
            if(activityFilter.length() < 5){                        
            	Log.e("SolbedexNotifyService", "Error in motion filter configuration - Setting up to 'walking' for now...");
            	activityFilter = "on_foot";
            }
            
            // Map the configured motion names to activity names
			activityFilter = activityFilter.replace("walking", "on_foot");
			activityFilter = activityFilter.replace("still", "still");
			activityFilter = activityFilter.replace("driving", "in_vehicle");
			activityFilter = activityFilter.replace("tilting", "tilting");
			activityFilter = activityFilter.replace("cycling", "on_bicycle");
			activityFilter = activityFilter.replace("running", "running");
        	
            // If neither the desired activity nor tilting was detected, stop the service
            if (!mostProbableActivity.matches(activityFilter) && !mostProbableActivity.contains("tilting")){
                service.onDestroy();
            }
            else {
                
            	String indoor = "false";  
                indoor = ConfigReader.getStringPreference(service.mCtx, "indoor");
                // An empty preference falls back to "false"; any other value is kept as it is, so
                // only the exact strings "true" and "false" select a branch below.
                if (!(indoor.length() > 0)){
                	indoor = "false";
                }
                
                String outdoor = "false";
                outdoor = ConfigReader.getStringPreference(service.mCtx, "outdoor");
                if (!(outdoor.length() > 0)){
                	outdoor = "false";
                }
                
                Log.d("SolbedexNotifyService", "onSolbedexActivityReceiver - indoor: " + indoor + " - outdoor: " + outdoor);
                
                // If outdoor is not "true", no location is requested: detection ends as for an
                // unmatched activity.
                if(!outdoor.equals("true"))
                	service.onDestroy();

                if(indoor.equals("false") && (outdoor.equals("true"))){
                	
                	//Outdoor
                	try
        			{
        				// Launch the Location Manager after the Receiver Timeout
        				solbedexLocation = new SolbedexLocation();
        			    solbedexLocation.requestLocation(service.mCtx, service.locationResult);
        			}
        			catch (InterruptedException e) {
        				e.printStackTrace();
        			}
                }
                
                if(indoor.equals("true") && (outdoor.equals("true"))){
                	
                	// Below API 18, or with Bluetooth LE unsupported or off, this falls back to plain
                	// location.
                	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !service.checkBlueToothLEAvailability()) {  
        				//Indoor/Outdoor Location with Bluetooth smart not supported
                		//Launch device GPS Sensor.
                		try
            			{
            				// Launch the Location Manager after the Receiver Timeout
            				solbedexLocation = new SolbedexLocation();
            			    solbedexLocation.requestLocation(service.mCtx, service.locationResult);
            			}
            			catch (InterruptedException e) {
            				e.printStackTrace();
            			}
                	} else {
                		
                		//Indoor/Outdoor Location with Bluetooth smart
                		if(service.checkBlueToothLEAvailability()){
                			try
                			{
                				Date newDate = new Date();
                				Log.d("SolbedexNotifyService", "Counter: (>= 180000) " + (newDate.getTime() - service.getLatestTimestamp().getTime()));
                				
                				int interval = 0;
                		        String tmpInterval = "";                     		
                		        tmpInterval = ConfigReader.getStringPreference(service.getApplicationContext(), "interval");                		            	                 
                		        // The interval is in seconds, as the log below shows, with 0
                		        // passed as the default to parseIntOrDefault.
                		        interval = ConfigReader.parseIntOrDefault(tmpInterval, 0);
                		
        						Log.d("SolbedexNotifyService", "Current Interval  Geolocation: " + interval + " seconds");
        						
        						// A timestamp of zero or less means none is stored yet, so one is
        						// stored now; the elapsed time then starts near zero, and with an
        						// interval above 15 this first call requests a location.
        						if(service.getLatestTimestamp().getTime() <= 0){
        							Log.d("SolbedexNotifyService", "Initialisation Counter - Hybrid");
        							service.storeLatestTimestamp();
        						}                				
        						
        						// Example: with interval 60 and a timestamp stored 100 s ago,
        						// 100000 < 180000, so the else branch requests a location. At 200
        						// s ago, 200000 >= 180000 starts beacon detection. An interval of
        						// 15 or less always starts it.
        						if((interval <= 15) || (service.getLatestTimestamp().getTime() > 0 && 
        								(newDate.getTime() - service.getLatestTimestamp().getTime()) >= 180000)){
        							//Indoor - Outdoor - Location
        							service.startIBeaconService();
        							service.startIBeaconAndOutdoorDetection();
        							// Restamping restarts the three-minute window, so with an
        							// interval above 15 hybrid detection starts at most once per
        							// window.
        							service.storeLatestTimestamp();
            					} else {
            						// Launch the Location Manager after the Receiver Timeout
            						if(interval > 15){
                						solbedexLocation = new SolbedexLocation();
                					    solbedexLocation.requestLocation(service.mCtx, service.locationResult);
            						}                					
            					}                				
        					
                			}
                			catch (InterruptedException e) {
        						e.printStackTrace();
        					}
                			catch (ParseException e) {
                				e.printStackTrace();
                			}
                		}
                	}
                }
                
            }
        } else {
        	// Broadcasts that arrive during processing are dropped rather than queued; activity
        	// updates were already stopped above in either case.
        	Log.d("SolbedexNotifyService", "A request for SolbedexActivityReceiver is already being processed... Wait for next call.");        	
        }
    }
}
