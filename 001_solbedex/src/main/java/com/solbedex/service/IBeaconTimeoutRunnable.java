/*
 * A timeout task for iBeacon detection: when run, it logs the timeout and hands shutdown to
 * service.onDestroy.
 */
package com.solbedex.service;

import android.util.Log;

final class IBeaconTimeoutRunnable implements Runnable {
	
	final SolbedexNotifyService service;
	
	IBeaconTimeoutRunnable(SolbedexNotifyService service){
		this.service = service;
	}
	
    @Override
    public final void run() {
        Log.d("SolbedexNotifyService", "startIBeaconDetection - TimeOut!");
        service.onDestroy();
    }
}
