/*
 * A timeout task that stops beacon and activity listening and then falls back to one location
 * request. Each unregister step is guarded by the service's registration flags. The activity
 * timeout is cancelled so that it cannot call onDestroy afterwards.
 */
package com.solbedex.service;

import android.util.Log;

import com.solbedex.logic.SolbedexLocation;

final class ServiceShutdownRunnable implements Runnable {
	
	final SolbedexNotifyService service;

	ServiceShutdownRunnable(SolbedexNotifyService service){
		this.service = service;
	}
	
    @Override
    public final void run() {
        Log.d("SolbedexNotifyService", "startIBeaconDetection - TimeOut!");
 
        // The flag avoids unregistering a receiver that is not registered, which
        // unregisterReceiver rejects with an IllegalArgumentException; resetting it stops later
        // shutdown paths from trying again.
        if(service.isIBeaconReceiverRegistered) {
            Log.d("SolbedexNotifyService", "Runnable - Unregistering iBeacon Receiver");
        	service.unregisterReceiver(service.iBeaconReceiver);
        	service.isIBeaconReceiverRegistered = false;
        }
 
        if(service.ActivityHandler != null) {
            Log.d("SolbedexNotifyService", "Stopping startActivityRecognition()...");
            service.ActivityHandler.removeCallbacks(service.ActivityRunnable);
        }
        
        if(service.isActivityRecognitionRegistered) {
            Log.d("SolbedexNotifyService", "onDestroy - Unregistering onActivity Receiver");
        	service.unregisterReceiver(service.onSolbedexActivityReceiver);
        	service.isActivityRecognitionRegistered = false;
        }
        
	    try
		{		
			// Launch the Location Manager after the Receiver Timeout
			SolbedexLocation solbedexLocation = new SolbedexLocation();
		    solbedexLocation.requestLocation(service.mCtx, service.locationResult);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
}
