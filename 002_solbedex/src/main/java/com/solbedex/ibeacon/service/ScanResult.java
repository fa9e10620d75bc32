/*
 * Bundles one scan hit (device, signal strength and raw record) with its service, so it can be
 * passed to ParseScanTask as an AsyncTask parameter.
 */
package com.solbedex.ibeacon.service;

import android.bluetooth.BluetoothDevice;

final class ScanResult {
	public BluetoothDevice device;
	public int rssi;
	public byte[] scanRecord;
	final IBeaconService service;

	public ScanResult(IBeaconService service, BluetoothDevice device, int rssi, byte[] scanRecord) {
		this.service = service;
		this.device = device;
		this.rssi = rssi;
		this.scanRecord = scanRecord;
	}

}
