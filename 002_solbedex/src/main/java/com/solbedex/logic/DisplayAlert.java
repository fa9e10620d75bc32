/*
 * Activity that only shows a dialog built from the title, message and type extras of its starting
 * intent. The type may choose a settings screen, which SettingsClickListener opens through the
 * alertAction field, while DismissAlertListener's Ok button closes the dialog and the activity.
 */
package com.solbedex.logic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class DisplayAlert extends Activity {
	String alertAction = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent(); 
		
		AlertDialog.Builder SolbeDexAlert = new AlertDialog.Builder(this);
		String alertTitle = intent.getStringExtra("title");
		String alertMessage = intent.getStringExtra("message");
		// A missing type defaults to 4, which chooses no screen.
		int alertType = intent.getIntExtra("type", 4);
		
		// Only types 0, 1 and 5 set an action (location, NFC and Bluetooth settings); every other
		// type leaves it null, so no Settings button is added.
		switch (alertType) {
			case 0:
				alertAction = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
				break;
				
			case 1:
				alertAction = Settings.ACTION_NFC_SETTINGS;
				break;
			
			case 2:
				alertAction = null;
				break;
			
			case 3:
				alertAction = null;
				break;
			
			case 4:
				alertAction = null;
				break;
			
			case 5:
				alertAction = Settings.ACTION_BLUETOOTH_SETTINGS;
				break;
			
			default: 
				break;
		}	
		
		SolbeDexAlert.setTitle(alertTitle);
		SolbeDexAlert.setMessage(alertMessage);
		
		if (alertAction != null) {
			SolbeDexAlert.setPositiveButton("Settings", 
			new SettingsClickListener(this));
		}
		
		SolbeDexAlert.setNegativeButton("Ok", new DismissAlertListener(this));
		
		SolbeDexAlert.show();
		
	}
		
}
