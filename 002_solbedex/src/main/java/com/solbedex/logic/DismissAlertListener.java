/*
 * Handler for the alert's dismiss button: it finishes the owning DisplayAlert activity and then
 * cancels the dialog, so both close together.
 */
package com.solbedex.logic;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class DismissAlertListener implements OnClickListener {

	final DisplayAlert alert; 
	
	DismissAlertListener(DisplayAlert da) {
		alert = da;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		alert.finish();
		dialog.cancel();
	} 
}
