/*
 * A timeout task that, when its handler runs it, logs the timeout and ends the detection cycle
 * through service.onDestroy.
 */
package com.solbedex.service;

import android.util.Log;

final class ActivityTimeoutRunnable implements Runnable {
	
	final SolbedexNotifyService service;
	
	ActivityTimeoutRunnable(SolbedexNotifyService service){
		this.service = service;
	}

	@Override
	public final void run() {
		Log.d("SolbedexNotifyService", "ActivityRecognition - TimeOut!");
		this.service.onDestroy();
	}
}
