/*
 * Handles activity-recognition broadcasts for SolbedexNotifyService. It stops further activity
 * updates and, if no request is running, tests the reported activity name against the configured
 * motion filter. On a match it requests a location, starts beacon scanning, or both, depending on
 * the indoor and outdoor settings and the time since the stored timestamp. On a mismatch it runs
 * the service's onDestroy cleanup. The in-progress flag it sets is shared with the service, and is
 * cleared by the location callback, the service's connection callbacks, onStartCommand and
 * onDestroy.
 */
package com.solbedex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.solbedex.logic.SolbedexLocation;
import com.solbedex.util.ConfigReader;

import java.util.Date;

/**
*
* Subclass BroadcastReceiver to receive intents from Activity Recognition
*
*/
final class SolbedexActivityReceiver extends BroadcastReceiver {
    private final SolbedexNotifyService service;

    SolbedexActivityReceiver(SolbedexNotifyService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Stop receiving on activity
        service.stopActivityUpdates();
        // Set before any request is made, so later broadcasts are ignored until a location result
        // or cleanup clears the flag.
        if (!service.mActivityRecognitionInProgress) {
            service.mActivityRecognitionInProgress = true;
            String activityString = intent.getStringExtra("activityName");

            String activityFilter = ConfigReader.getStringPreference(service.mCtx,"motion");
            // A filter shorter than five characters is treated as misconfigured and replaced by
            // on_foot.
            if (activityFilter.length() < 5) {
                Log.e("SolbedexNotifyService", "Error in motion filter configuration - Setting up to 'walking' for now...");
                activityFilter = "on_foot";
            }

            // Maps the configured names onto the names compared with activityName; for example, a
            // filter walking|driving becomes on_foot|in_vehicle.
            activityFilter = activityFilter.replace("walking","on_foot");
            activityFilter = activityFilter.replace("still", "still");
            activityFilter = activityFilter.replace("driving", "in_vehicle");
            activityFilter = activityFilter.replace("tilting", "tilting");
            activityFilter = activityFilter.replace("cycling", "on_bicycle");
            activityFilter = activityFilter.replace("running", "running");

            // The filter is a regular expression over the whole name, so on_foot|in_vehicle
            // accepts either activity, while on_foot accepts only that exact name.
            if(activityString.matches(activityFilter)) {
                String indoor=ConfigReader.getStringPreference(service.mCtx, "indoor");
                // Missing indoor and outdoor settings both default to false here, so no request
                // starts unless outdoor is explicitly true.
                if(indoor.length()<=0) indoor=Boolean.toString(false);
                String outdoor=ConfigReader.getStringPreference(service.mCtx, "outdoor");
                if(outdoor.length()<=0) outdoor=Boolean.toString(false);

                if(indoor.equals("false") && outdoor.equals("true")) {
                    try {
                        new SolbedexLocation().requestLocation(service.mCtx, service.locationResult);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if( indoor.equals("true") && outdoor.equals("true")) {
                    // Beacon scanning needs API 18 and an enabled Bluetooth LE adapter; otherwise
                    // only a plain location request is made.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && service.checkBlueToothLEAvailability() ) {
                        try {
                            /**
                             * 1. Start IBeacon Stack
                             * 2. Start Location Stack
                             */

                            Date curDate = new Date();
                            int refresh_interval = ConfigReader.parseIntOrDefault(ConfigReader.getStringPreference(service.getApplicationContext(), "interval"), 0);
                            // A zero stored time means none was saved yet; storing it now starts
                            // the three-minute window.
                            if (service.getLatestTimestamp().getTime() <= 0) {
                                service.storeLatestTimestamp();
                            }

                            // 180000 ms = three minutes
                            if (refresh_interval <= SolbedexNotifyService.FIFTEEN_SECONDS || service.getLatestTimestamp().getTime() > 0 && (curDate.getTime() - service.getLatestTimestamp().getTime()) >= SolbedexNotifyService.THREE_MINUTES_MILLIS) {
                                // && binds tighter than ||, so this runs when the interval is 15
                                // or less, or when three minutes have passed. With interval 60 and
                                // a time stored 200000 ms ago, scanning starts and the time is
                                // restamped; at 100000 ms only a location is requested.
                                service.startIBeaconService();
                                service.startIBeaconAndOutdoorDetection();
                                service.storeLatestTimestamp();
                            } else {
                                if( refresh_interval > SolbedexNotifyService.FIFTEEN_SECONDS ) {
                                    new SolbedexLocation().requestLocation(service.mCtx, service.locationResult);
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } else {
                        try {
                            new SolbedexLocation().requestLocation(service.mCtx, service.locationResult);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // A non-matching activity runs the service's onDestroy cleanup directly, which
                // clears the flag, pending timeouts, registered receivers, activity updates and
                // the wake lock.
                service.onDestroy();
            }

        }
    }

}
