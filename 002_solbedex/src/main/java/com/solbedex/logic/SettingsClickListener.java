/*
 * Settings-button handler that opens the screen named by DisplayAlert.alertAction; the button
 * exists only when that action is non-null.
 */
package com.solbedex.logic;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;

final class SettingsClickListener implements OnClickListener {

	final DisplayAlert alert; 
	
	SettingsClickListener(DisplayAlert da) {
		alert = da;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Intent settings = new Intent(alert.alertAction);
		alert.startActivity(settings);
	}
}
