/*
 * Runnable that calls the service's onDestroy directly whenever it is run.
 */
package com.solbedex.service;

class SolbedexNotifyService$5 implements Runnable {
	final SolbedexNotifyService service;

	SolbedexNotifyService$5(SolbedexNotifyService service) {
		this.service = service;
	}

	public void run() {
		service.onDestroy();
	}
}
