/*
 * Receives each BLE scan hit and hands it to a new ParseScanTask, so parsing runs on the
 * AsyncTask's background thread.
 */
package com.solbedex.ibeacon.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class BeaconScanCallback implements BluetoothAdapter.LeScanCallback{
	
	final IBeaconService service;
	
	BeaconScanCallback(IBeaconService service) {
		this.service = service;
	}

	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		new ParseScanTask(service).execute(new ScanResult(service, device, rssi, scanRecord));
	}
}
