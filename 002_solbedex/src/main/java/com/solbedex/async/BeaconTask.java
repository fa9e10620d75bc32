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
	protected Void doInBackground(Object... args0) {
        return sendingBeacon(args0);
	}

    private static Void sendingBeacon(Object... responses)
    {

        try {
            RestClient client = new RestClient();


            String uuid =(String) responses[0];
            // Unboxing throws NullPointerException if any of these slots is null. Index 7 is
            // skipped, so callers must pass at least ten elements with the app key at 8 and tags
            // at 9.
            int major =(Integer) responses[1];
            int minor =(Integer) responses[2];
            int rssi =(Integer) responses[3];
            int txpower = (Integer)responses[4];
            // Accuracy is read, which checks its type, but it is not sent to the server.
            double accuracy = (Double)responses[5];
            String registration =(String) responses[6];
            String appkey =(String) responses[8];
            String tags =(String) responses[9];

            // The returned status is discarded.
            client.sendBeaconSighting(uuid,major,minor,rssi,txpower,registration,appkey,tags);

        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }

        return null;

    }
}
