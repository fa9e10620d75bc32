/*
 * Sends one location alert to the back end as a GET on the alert endpoint, on a background thread.
 * The caller packs six values positionally into execute(); doInBackground hands them to the static
 * sendingAlert, which builds an encoded query string, adds Basic credentials and ten-second
 * timeouts, and fires the request. The response body is never read, and every network failure is
 * logged and dropped, so the task yields null either way.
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

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Asynchronous alerting task. Sends location
 * alerts to the back end servers.
 */
public final class AlertTask extends AsyncTask<Object, Void, Void> {

	Context context = null;
	
	public AlertTask(Context context)
	{
		this.context = context;
	}

	@Override
	protected Void doInBackground(Object... args) {
		
		return sendingAlert(args);
	}
	
	private static Void sendingAlert(Object... args) 
	{
		{
			// Arguments are positional: latitude, longitude, tags, registration and app key must
			// be Strings and accuracy a Float, or the casts throw ClassCastException; a null
			// accuracy fails later at toString.
			String latitude = (String) args[0];
			String longitude = (String) args[1];
			String tags = (String) args[2];
			String registration = (String) args[3];
			Float accuracy = (Float) args[4]; 
			String app_key = (String) args[5];
			
			// A null tags value is turned into an empty one, so the query always carries a tags
			// value.
			if (tags == null) {
				tags = "";
			}
			
			String REST_URL = RestClient.apiUrl() + "alert";

			HttpClient httpclient;
			HttpGet httpget = null;
			// The timestamp is formatted at second precision in the device's default time zone and
			// locale.
			long timestamp = System.currentTimeMillis();
			String dateFormat = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			Date resultdate = new Date(timestamp);
			String tm = sdf.format(resultdate);

			try {
				httpclient = new DefaultHttpClient();

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("latitude", latitude));
				nameValuePairs.add(new BasicNameValuePair("longitude", longitude));
				nameValuePairs.add(new BasicNameValuePair("tags", tags));
				nameValuePairs.add(new BasicNameValuePair("registration", registration));
				nameValuePairs.add(new BasicNameValuePair("accuracy", accuracy.toString()));
				nameValuePairs.add(new BasicNameValuePair("app_key", app_key));
				nameValuePairs.add(new BasicNameValuePair("timestamp", tm));
				nameValuePairs.add(new BasicNameValuePair("type", "android"));
				// Form encoding escapes each value, so tags "a b" are sent as tags=a+b.
				String paramString = URLEncodedUtils.format(nameValuePairs, "UTF-8");

				httpget = new HttpGet(REST_URL + "?"+ paramString);
				// Basic auth takes the user:password text from RestClient.apiCredentials() and
				// Base64 encodes it with NO_WRAP, because a line break would corrupt the header.
				httpget.setHeader("Authorization", "Basic "+ Base64.encodeToString(RestClient.apiCredentials().getBytes(), Base64.NO_WRAP));
				httpget.setHeader("Content-Encoding", "gzip");
				httpget.setHeader("Accept-Encoding", "gzip");
				HttpParams httpParams = new BasicHttpParams();
				// 10000 ms bounds both connecting and waiting for data to ten seconds each.
				HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
				HttpConnectionParams.setSoTimeout(httpParams, 10000);
				httpget.setParams(httpParams);

				httpclient.execute(httpget);
				httpclient.getConnectionManager().shutdown();

			} catch (ConnectTimeoutException e) {
				Log.w("SolbedexRESTService", "Timeout calling RESTFul url");
			} catch (ClientProtocolException e) {
				Log.e("SolbedexRESTService", "Client Protocol Exception");
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("SolbedexRESTService", "IO Exception");
				e.printStackTrace();
			}
		}
		return null;	
	}
}
