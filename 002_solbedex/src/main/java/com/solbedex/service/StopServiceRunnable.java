/*
 * Runnable that shuts its service down by calling onDestroy when it runs.
 */
package com.solbedex.service;

final class StopServiceRunnable implements Runnable {

	final SolbedexNotifyService service;
	
	StopServiceRunnable(SolbedexNotifyService service){
		this.service=service;
	}
	
	@Override
	public void run() {
		service.onDestroy();
	}
}
