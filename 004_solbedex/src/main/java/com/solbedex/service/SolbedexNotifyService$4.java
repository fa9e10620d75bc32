/*
 * Runnable that shuts the service down by calling its onDestroy directly.
 */
package com.solbedex.service;

class SolbedexNotifyService$4 implements Runnable {
	final SolbedexNotifyService service;

	SolbedexNotifyService$4(SolbedexNotifyService service) {
		this.service = service;
	}

	public void run() {
		service.onDestroy();
	}
}
