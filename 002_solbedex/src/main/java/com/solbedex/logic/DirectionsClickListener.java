/*
 * Dialog button handler that opens walking directions from a saved origin to a destination, then
 * closes the notification activity that owns the dialog.
 */
package com.solbedex.logic;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;

final class DirectionsClickListener implements OnClickListener {

	private final double originLatitude;
	private final double originLongitude;
	private final double destinationLatitude;
	private final double destinationLongitude;
	final DisplayNotification notification;
	
	DirectionsClickListener(DisplayNotification notif, double originLatitude, double originLongitude, double destinationLatitude, double destinationLongitude) {
		notification = notif;
		this.originLatitude = originLatitude;
		this.originLongitude = originLongitude;
		this.destinationLatitude = destinationLatitude;
		this.destinationLongitude = destinationLongitude;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Each point is joined as "lat,lon" in saddr and daddr, so an origin of 51.5, -0.12 gives
		// saddr=51.5,-0.12, and dirflg=w asks for walking directions.
		Intent solbeDexIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?f=d&saddr=" +originLatitude+ "," +originLongitude+ "&daddr=" +destinationLatitude+ "," +destinationLongitude+ "&dirflg=w"));
	    solbeDexIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    // The owning activity launches the intent, since the listener holds no context of its own.
	    notification.startActivity(solbeDexIntent);
		notification.finish();
		dialog.cancel();
	}

}
