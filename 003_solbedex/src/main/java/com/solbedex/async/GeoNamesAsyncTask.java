/*
 * Builds a GET query from nine positional values plus a timestamp and type=android, sends it with
 * Basic authentication to the alert endpoint under RestClient's base URL, and drops the reply.
 * Callers pass values to execute() in the order of NAMES; nothing is handed back.
 */
package com.solbedex.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.solbedex.rest.RestClient;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Asynchronous location report. Sends latitude, longitude, tags, androidID, regID, accuracy,
 * useGPS, speed and business_key, in that order, to the back end's alert.
 */
public final class GeoNamesAsyncTask extends AsyncTask<Object, Void, Void> {

	/**
	 * Position i here names values[i]; fewer than nine values throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] NAMES = {"latitude", "longitude", "tags", "android_id",
		"registration", "accuracy", "gps", "speed", "app_key"};

	Context context = null;

	public GeoNamesAsyncTask(Context context)
	{
		this.context = context;
	}

	@Override
	protected Void doInBackground(Object... values) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for (int i = 0; i < NAMES.length; i++) {
			// A null value is sent as an empty string.
			nameValuePairs.add(new BasicNameValuePair(NAMES[i], Objects.toString(values[i], "")));
		}
		// Local time in the default time zone, with no zone marker.
		nameValuePairs.add(new BasicNameValuePair("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
		nameValuePairs.add(new BasicNameValuePair("type", "android"));

		// URLEncodedUtils form-encodes names and values, so "&" or spaces in a value cannot split
		// the query.
		HttpGet httpget = new HttpGet(RestClient.apiUrl() + "alert?" + URLEncodedUtils.format(nameValuePairs, "UTF-8"));
		httpget.setHeader("Authorization", "Basic "+ Base64.encodeToString(RestClient.apiCredentials().getBytes(), Base64.NO_WRAP));
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		httpget.setParams(httpParams);
		try {
			// Only an IOException, such as a timeout, is caught and logged; the response status is
			// not looked at.
			new DefaultHttpClient().execute(httpget);
		} catch (IOException e) {
			Log.e("SolbedexRESTService", "IO Exception");
			e.printStackTrace();
		}
		return null;
	}
}
