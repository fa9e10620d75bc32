package com.solbedex.service;

import android.util.Log;

import com.solbedex.logic.SolbedexLocation;

class SolbedexNotifyService$6 implements java.lang.Runnable {
	final SolbedexNotifyService this$0;

	SolbedexNotifyService$6(SolbedexNotifyService geomobynotifyservice) {
		this$0 = geomobynotifyservice;
	}

	/**
	 * On timeout, stops beacon scanning and activity recognition, then starts a fresh location
	 * lookup.
	 */
	public void run() {
		Log.d("SolbedexNotifyService",
				"startIBeaconDetection - TimeOut!");
		// The flags guard unregisterReceiver, which throws if the receiver is not registered, and
		// are cleared so teardown cannot unregister twice.
		if (this$0.isIBeaconReceiverRegistered) {
			Log.d("SolbedexNotifyService",
					"Runnable - Unregistering iBeacon Receiver");
			this$0.unregisterReceiver(this$0.iBeaconReceiver);
			this$0.isIBeaconReceiverRegistered = false;
		}
		if (this$0.ActivityHandler != null) {
			Log.d("SolbedexNotifyService",
					"Stopping startActivityRecognition()...");
			this$0.ActivityHandler.removeCallbacks(this$0.ActivityRunnable);
		}
		if (this$0.isActivityRecognitionRegistered) {
			Log.d("SolbedexNotifyService",
					"onDestroy - Unregistering onActivity Receiver");
			this$0.unregisterReceiver(this$0.onSolbedexActivityReceiver);
			this$0.isActivityRecognitionRegistered = false;
		}
		// An interrupted location setup is only logged, and the receivers stay unregistered.
		try {
			SolbedexLocation geomobylocation = new SolbedexLocation();
			geomobylocation.requestLocation(this$0.mCtx, this$0.locationResult);
		} catch (InterruptedException interruptedexception) {
			interruptedexception.printStackTrace();
			return;
		}
	}
}
