/*
 * Unregisters the service's iBeacon and activity-recognition receivers and cancels its pending
 * activity runnable, then starts location updates. Each receiver's registered flag is checked
 * before unregisterReceiver and cleared after it, so a second run does not unregister again, which
 * would throw IllegalArgumentException.
 */
package com.solbedex.service;

import com.solbedex.logic.SolbedexLocation;

final class UnregisterReceiversRunnable implements Runnable {

	final SolbedexNotifyService service;
	
	
	UnregisterReceiversRunnable(SolbedexNotifyService service){
		this.service=service;
	}
	
	@Override
	public void run() {
		
				/* Unregister iBeaconScanReceiver */
				if (service.isIBeaconReceiverRegistered) {
					service.unregisterReceiver(service.iBeaconReceiver);
					service.isIBeaconReceiverRegistered = false;
				}
				
				if (service.ActivityHandler!=null){
					service.ActivityHandler.removeCallbacks(service.ActivityRunnable);
				}

				/* Unregister ActivityRecognitionReceiver */
				if (service.isActivityRecognitionRegistered) {
					service.unregisterReceiver(service.onSolbedexActivityReceiver);
					service.isActivityRecognitionRegistered = false;
				}
			 
				try {
					// With both receivers removed, detection continues only through location fixes
					// delivered to service.locationResult.
					SolbedexLocation mLocationHandler = new SolbedexLocation();
					mLocationHandler.startUpdates(service.mCtx, service.locationResult);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
	}
}
