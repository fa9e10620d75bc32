/*
 * Reports one beacon sighting on a background thread. doInBackground passes the positional
 * arguments to the static sendingBeacon, which unpacks them and calls
 * RestClient.sendBeaconSighting.
 */
package com.solbedex.async;

import android.content.Context;
import android.os.AsyncTask;

import com.solbedex.rest.RestClient;

import java.io.UnsupportedEncodingException;

/**
 * Asynchronous beacon task, reports a beacon sighting to the back end servers
 */
public final class BeaconTask extends AsyncTask<Object, Void, Void> {

	Context context = null;

    public BeaconTask(Context context)
	{
		this.context = context;
	}

	@Override
	protected Void doInBackground(Object... args) {
        return sendingBeacon(args);
	}

    private static Void sendingBeacon(Object... args)
    {

        try {

            // A wrong argument type throws ClassCastException, and a null Integer throws on
            // unboxing; the app key is read from index 8 and tags from index 9.
            String uuid =(String) args[0];
            int major =(Integer) args[1];
            int minor =(Integer) args[2];
            int rssi =(Integer) args[3];
            int txpower = (Integer)args[4];
            double accuracy = (Double)args[5];
            String registration =(String) args[6];
            String appkey =(String) args[8];
            String tags =(String) args[9];

            // The returned status is ignored.
            RestClient.sendBeaconSighting(uuid,major,minor,rssi,txpower,registration,appkey,tags);

        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }

        return null;

    }
}
