/*
 * Timeout task for iBeacon detection: it stops listening for beacons and activity updates, then
 * asks SolbedexLocation for a location delivered to the service's locationResult. It reads and
 * clears flags kept on the service, so each receiver is unregistered at most once.
 */
package com.solbedex.service;

import android.util.Log;

import com.solbedex.logic.SolbedexLocation;

class SolbedexNotifyService$6 implements Runnable {
	final SolbedexNotifyService service;

	SolbedexNotifyService$6(SolbedexNotifyService service) {
		this.service = service;
	}

	public void run() {
		Log.d("SolbedexNotifyService",
				"startIBeaconDetection - TimeOut!");
		// unregisterReceiver throws if the receiver is not registered, so the flag guards it;
		// clearing it prevents a second unregister during later teardown.
		if (service.isIBeaconReceiverRegistered) {
			Log.d("SolbedexNotifyService",
					"Runnable - Unregistering iBeacon Receiver");
			service.unregisterReceiver(service.iBeaconReceiver);
			service.isIBeaconReceiverRegistered = false;
		}
		if (service.ActivityHandler != null) {
			Log.d("SolbedexNotifyService",
					"Stopping startActivityRecognition()...");
			// Drops any pending activity-recognition runnable so it does not run after the
			// timeout.
			service.ActivityHandler.removeCallbacks(service.ActivityRunnable);
		}
		if (service.isActivityRecognitionRegistered) {
			Log.d("SolbedexNotifyService",
					"onDestroy - Unregistering onActivity Receiver");
			service.unregisterReceiver(service.onSolbedexActivityReceiver);
			service.isActivityRecognitionRegistered = false;
		}
		try {
			SolbedexLocation solbedexLocation = new SolbedexLocation();
			solbedexLocation.requestLocation(service.mCtx, service.locationResult);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
