/*
 * Receives the result of a location request made by the service, saves the coordinates to the
 * shared preferences file, and starts an AlertTask that carries them with the stored registration
 * id, the user tags, the accuracy and the configured api_key. It first clears the service's
 * activity-recognition-in-progress flag, so the next activity broadcast can trigger work again. A
 * null location is only logged.
 */
package com.solbedex.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.solbedex.async.AlertTask;
import com.solbedex.logic.LocationCallback;
import com.solbedex.util.ConfigReader;

/**
* Location result listener
* Stores the received location and sends it to the SolbeDex server
*/
final class LocationResultHandler extends LocationCallback {
    private final SolbedexNotifyService service;

    LocationResultHandler(SolbedexNotifyService service) {
        this.service = service;
    }

    @Override
    public final void onLocationReceived(final Location location, final float accuracy)
    {
        // Cleared before the null check, so even a failed lookup lets SolbedexActivityReceiver
        // accept its next broadcast.
        service.mActivityRecognitionInProgress = false;

        if (location != null) {
            Log.i("SolbedexNotifyService","Sending location update to SolbeDex server...");

            String latitude = Double.toString(location.getLatitude());
            String longitude = Double.toString(location.getLongitude());

            SharedPreferences prefs = service.mCtx.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("longitude", longitude);
            editor.putString("latitude", latitude);
            // commit() writes synchronously, so the new coordinates are stored before the task is
            // created.
            editor.commit();

            String regId = null;

            // regId stays null when no registration id was ever stored, and AlertTask receives
            // that null.
            if (prefs.contains("regID")) {
                regId = prefs.getString("regID", null);
            }
            String userTags = service.getUserTags();

            String apiKey = ConfigReader.getStringPreference(service.mCtx, "api_key");
            new AlertTask(service.mCtx).execute(latitude, longitude, userTags, regId, accuracy, apiKey);
        } else {
            Log.e("SolbedexNotifyService", "Returned location is NULL");
        }
    }

}
