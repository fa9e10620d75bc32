/*
 * Handles broadcasts whose "solbedex_internal_message" extra holds JSON, parsing it with Gson into
 * an InternalGeoMessage. When the message carries an interval that differs from the stored one,
 * the receiver writes the new value to the "interval" preference as a string. It then sends
 * IntervalUpdateBroadcast, the same action ScanFinishTask sends and SolbedexStartService's
 * registered receiver listens for. A null or empty message changes nothing.
 */
package com.solbedex.logic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.solbedex.util.ConfigReader;
import com.solbedex.async.InternalGeoMessage;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class SolbedexReceiver extends BroadcastReceiver {
	private static int priority = 1;

    @Override
	public void onReceive(Context context, Intent intent) {
		intent.getExtras().getString("solbedex");

		String internalMessage = intent.getExtras().getString("solbedex_internal_message");

        if (internalMessage != null) {
            Log.d("** Internal SolbeDex Message Receiver **", "Internal Notification Received!");

            if (internalMessage.length() > 0) {
                try {
                    Gson gson = new Gson();
                    InternalGeoMessage message = gson.fromJson(internalMessage, InternalGeoMessage.class);
                    Integer interval = message.interval;

					String intervalPref = ConfigReader.getStringPreference(context.getApplicationContext(), "interval");
					// The fallback here is 0, as in ScanFinishTask, so an unreadable stored value
					// makes any parsed interval count as a change.
					int currentInterval = ConfigReader.parseIntOrDefault(intervalPref, 0);

					// JSON without an interval is ignored. An unchanged interval writes nothing and
					// sends no broadcast.
					if(interval != null && interval != currentInterval) {
						SharedPreferences settings = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
						SharedPreferences.Editor solbedexPrefsEditor = settings.edit();
						solbedexPrefsEditor.putString("interval", String.valueOf(interval));
						solbedexPrefsEditor.apply();

						Intent broadcast = new Intent();
						broadcast.setAction("IntervalUpdateBroadcast");
						broadcast.putExtra("intervalUpdate", interval);
						context.sendBroadcast(broadcast);
					}
                } catch (JsonParseException e) {
                    // A malformed message is logged and skipped.
                    Log.i("** Internal SolbeDex Message Receiver **", "Error with SolbeDex internal message");
                }
            }
        }

        // Reports RESULT_OK back to an ordered broadcast's sender whether or not a message was
        // handled.
        setResultCode(Activity.RESULT_OK);
    }
}
