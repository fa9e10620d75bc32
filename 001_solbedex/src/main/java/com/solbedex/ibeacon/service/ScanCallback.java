/*
 * Wraps each BLE advertisement with its device and RSSI and hands it to a new BeaconParseTask, so
 * parsing runs off the scan callback.
 */
package com.solbedex.ibeacon.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class ScanCallback
        implements BluetoothAdapter.LeScanCallback {

    final IBeaconService service;

    ScanCallback(IBeaconService service){
        this.service = service;
    }

    @Override
    public final void onLeScan(BluetoothDevice _device, int _rssi, byte[] _scanRecord) {
        new BeaconParseTask(service).execute(new ScanResult(service, _device, _rssi, _scanRecord));
    }
}
