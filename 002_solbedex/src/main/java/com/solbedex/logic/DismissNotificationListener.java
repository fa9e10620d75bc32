/*
 * Handler for the notification's OK button: it finishes the DisplayNotification activity that
 * showed the dialog and then cancels the dialog itself, closing both at once.
 */
package com.solbedex.logic;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class DismissNotificationListener implements OnClickListener {

	final DisplayNotification notification; 
	
	DismissNotificationListener(DisplayNotification notif) {
		notification = notif;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		notification.finish();
		dialog.cancel();
	}
}
