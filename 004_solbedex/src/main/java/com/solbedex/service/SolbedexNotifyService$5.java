package com.solbedex.service;

class SolbedexNotifyService$5 implements java.lang.Runnable {
	final SolbedexNotifyService this$0;

	SolbedexNotifyService$5(SolbedexNotifyService geomobynotifyservice) {
		this$0 = geomobynotifyservice;
	}

	/**
	 * Runs the same teardown as the other delayed task, calling onDestroy on the service.
	 */
	public void run() {
		this$0.onDestroy();
	}
}
