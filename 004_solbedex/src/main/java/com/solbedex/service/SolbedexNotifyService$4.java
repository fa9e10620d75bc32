package com.solbedex.service;

class SolbedexNotifyService$4 implements java.lang.Runnable {
	final SolbedexNotifyService this$0;

	SolbedexNotifyService$4(SolbedexNotifyService geomobynotifyservice) {
		this$0 = geomobynotifyservice;
	}

	/**
	 * Calls the service's own teardown directly rather than stopping it through the system.
	 */
	public void run() {
		this$0.onDestroy();
	}
}
