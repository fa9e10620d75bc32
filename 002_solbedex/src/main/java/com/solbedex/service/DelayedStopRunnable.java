/*
 * Runnable that, when run, calls onDestroy on its service, shutting it down.
 */
package com.solbedex.service;

final class DelayedStopRunnable implements Runnable {

	final SolbedexNotifyService service;
	
	DelayedStopRunnable(SolbedexNotifyService service){
		this.service=service;
		
	}
	
	@Override
	public void run() {
		service.onDestroy();
	}
}
