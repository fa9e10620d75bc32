/*
 * Activity that shows the first GeoMessage from its intent as HTML in a WebView dialog. OK closes
 * it through DismissNotificationListener; Get Directions hands the position saved in SolbeDexPrefs
 * and the message's position to DirectionsClickListener, which opens walking directions.
 */
package com.solbedex.logic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;

import com.solbedex.async.GeoMessage;

import java.util.ArrayList;

public class DisplayNotification extends Activity {

	private final String longitudeKey = "longitude";
	private final String latitudeKey = "latitude";
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Only element 0 of the parcelled list is read; any later messages are not shown.
		ArrayList<GeoMessage> arrayOfGeoMessages = intent
				.getParcelableArrayListExtra("GeoMessage");
		
		String title = arrayOfGeoMessages.get(0).title;
		String link = arrayOfGeoMessages.get(0).siteURL;
		String imageURL = arrayOfGeoMessages.get(0).imageURL;
		String message = arrayOfGeoMessages.get(0).message;
	
		// The message's coordinates become the destination of the directions.
		double endGeoMessageLatitude = Double.valueOf(arrayOfGeoMessages.get(0).latitude);
		
		double endGeoMessageLongitude = Double.valueOf(arrayOfGeoMessages.get(0).longitude);
		
		// Message, link and image URL are HTML-escaped before being spliced in; a null message
		// shows the word null.
		String htmlText = "<head><style type='text/css'>body{margin:auto auto;text-align:center;} </style></head><body><b>" + (message == null ? "null" : TextUtils.htmlEncode(message)) + "</b>";
		
		// The link and the image are appended only when they are non-null and non-empty.
		if(!"".equals(link) && link != null) {
			htmlText = htmlText + "<br>Link: <a href='" + TextUtils.htmlEncode(link) + "'>Click for More</a>";
		}
		
		if(!"".equals(imageURL) && imageURL != null) {
			htmlText = htmlText + "<br><img src='" + TextUtils.htmlEncode(imageURL) + "'/>";
		}
				
		htmlText = htmlText + "</body>";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		WebView webViewMessage = new WebView(this);
		webViewMessage.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
		
		webViewMessage.getSettings().setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
				
		builder.setView(webViewMessage);
		builder.setNegativeButton("OK", new DismissNotificationListener(this));
		
		// The origin comes from the latitude and longitude strings stored in the SolbeDexPrefs
		// file, parsed here as doubles.
		SharedPreferences settings = getSharedPreferences("SolbeDexPrefs", MODE_PRIVATE);
		double latitude = Double.valueOf(settings.getString(latitudeKey, ""));
		double longitude = Double.valueOf(settings.getString(longitudeKey, ""));
		
		builder.setPositiveButton("Get Directions", new DirectionsClickListener(this, latitude, longitude, endGeoMessageLatitude, endGeoMessageLongitude) );
			
		builder.show();
	}
	
}
