/*
 * On a click, cancels the dialog and then calls finish() on the DisplayNotification it was built
 * with.
 */
package com.solbedex.logic;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {

	final DisplayNotification notification;

	DialogClickListener(DisplayNotification notification){
		this.notification = notification;
	}

	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		notification.finish();
	}
}
