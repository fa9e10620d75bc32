/*
 * Holds the static HTTP calls to the back end. apiUrl and apiCredentials supply the base address
 * and Basic credentials, and both can be replaced through system properties. fetchNotificationInfo
 * POSTs to getNotificationInfo, unpacks an optional gzip body through readStream and returns the
 * JSON "result" string, or "error" on a network failure. sendBeaconSighting sends a GET to the
 * beacon endpoint and ignores the response.
 */
package com.solbedex.rest;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for handling sync with
 * back end servers and for handling the
 * most common REST exceptions.
 */
public final class RestClient 
{	
	private final String TAG = "SolbedexRESTService";

	// Base of every back end request; the system property solbedex.api.url points it elsewhere.
	public static String apiUrl()
	{
		// The default base ends with a slash because callers append endpoint names such as "alert"
		// or "beacon" directly, so an override needs one too.
		return System.getProperty("solbedex.api.url", "https://api.backend-service.example/api/1.0/");
	}

	// Basic credentials (user:password) of the back end; the system property solbedex.api.credentials sets others.
	public static String apiCredentials()
	{
		// Callers Base64 encode this user:password text for a Basic Authorization header.
		return System.getProperty("solbedex.api.credentials", "USERNAME:PASSWORD");
	}

	// Reads the whole stream line by line and closes it afterwards
	private static String readStream(InputStream inputStream) throws IOException
	{

		// Decoding uses the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder builder = new StringBuilder();

		String line = null;
		try {
			while((line = reader.readLine()) != null) {
				// Each line gets a trailing newline, so the text always ends with "\n" unless the
				// stream was empty, which yields "".
				builder.append(line + "\n");
			}
		} finally {
			try {
				// Closing in finally releases the stream even when a read fails; close errors are
				// printed, not thrown.
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return builder.toString();

	}
	
	public static String fetchNotificationInfo(String registrationID, String storeID) throws JSONException
	{
		// storeID and regID are put into the query as given, with no encoding.
		String geturl =apiUrl()+"getNotificationInfo?storeID="+storeID+"&regID="+registrationID;

		HttpClient httpClient;

		try {

			httpClient = new DefaultHttpClient();

			// Both parameters travel in the URL, so the POST carries no body.
			HttpPost httppost = new HttpPost(geturl);
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			httppost.setParams(httpParams);
			httppost.setHeader("Content-Encoding", "gzip");
			httppost.setHeader("Accept-Encoding", "gzip");

			// Execute REST POST Request
			HttpResponse response = httpClient.execute(httppost);

			HttpEntity entity = response.getEntity();

			// A response with no body gives "error", the same value as a network failure.
			if (entity == null) {
				return "error";
			}

			InputStream inputStream = entity.getContent();
			// DefaultHttpClient leaves the gzip that Accept-Encoding asks for to its caller.
			if (entity.getContentEncoding() != null && "gzip".equalsIgnoreCase(entity.getContentEncoding().getValue())) {
				// The gzip wrapper is added only when the server labels the body gzip, so plain
				// bodies are read directly.
				inputStream = new GZIPInputStream(inputStream);
			}
			String result = readStream(inputStream);
			String status;

			inputStream.close();

			// A body that is not JSON, or has no "result" key, throws JSONException, which goes
			// out to the caller and is not turned into "error".
			JSONObject json = new JSONObject(result);
			status = json.getString("result");
			return status;

		} catch (ConnectTimeoutException e) {
			Log.w("SolbedexRESTService", "Timeout calling RESTFul url");
		} catch (ClientProtocolException e) {
			Log.e("SolbedexRESTService", "Client Protocol Exception");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("SolbedexRESTService", "IO Exception");
			e.printStackTrace();
		}

		// Reached only after a timeout, protocol or IO failure, each of which has been logged.
		return "error";
	}

    /**
     * Sends one sighting as a GET with encoded query parameters and Basic auth; "ok" is returned
     * whatever happens.
     */
    public static String sendBeaconSighting(String uuid, int major, int minor, int rssi, int txPower, String registration, String app_key,String tags) throws UnsupportedEncodingException
    {
        String REST_URL = apiUrl() + "beacon";

        HttpClient httpclient = null;
        HttpGet httpget = null;
        String paramString;
        String tm;

        // A null tags value is sent as an empty string.
        if (tags == null) {
            tags = "";
        }

        try {
            long timestamp = System.currentTimeMillis();
            String dateFormat = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            Date resultdate = new Date(timestamp);
            // Second-precision text in the device's default time zone and locale.
            tm= sdf.format(resultdate);
            httpclient = new DefaultHttpClient();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("app_key", app_key));
            nameValuePairs.add(new BasicNameValuePair("tags", tags));
            nameValuePairs.add(new BasicNameValuePair("registration", registration));
            nameValuePairs.add(new BasicNameValuePair("timestamp", tm));
            nameValuePairs.add(new BasicNameValuePair("type", "android"));
            nameValuePairs.add(new BasicNameValuePair("uuid", uuid));

            //iB information
            nameValuePairs.add(new BasicNameValuePair("major", Integer.toString(major)));
            // Numbers go out as decimal text, so minor 7 becomes "7" and rssi -70 becomes "-70".
            nameValuePairs.add(new BasicNameValuePair("minor", Integer.toString(minor)));

            nameValuePairs.add(new BasicNameValuePair("rssi", Integer.toString(rssi)));
            nameValuePairs.add(new BasicNameValuePair("txPower", Integer.toString(txPower)));

            // Every value is form encoded as UTF-8, so a space in tags becomes "+".
            paramString = URLEncodedUtils.format(nameValuePairs, "UTF-8");

            httpget = new HttpGet(REST_URL + "?"+ paramString);
            // Basic auth is built as in the alert request: apiCredentials() Base64 encoded without
            // line wraps.
            httpget.setHeader("Authorization", "Basic "+ Base64.encodeToString(apiCredentials().getBytes(), Base64.NO_WRAP));
            httpget.setHeader("Content-Encoding", "gzip");
            httpget.setHeader("Accept-Encoding", "gzip");
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            httpget.setParams(httpParams);

            // The response is not checked, so an error status from the server counts as sent.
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

        // Also returned after a logged failure, so "ok" does not confirm delivery.
        return "ok";
    }
}
