/*
 * Runs one timed BLE scan each time it is started. onStartCommand fetches the adapter and calls
 * setScanning(true), which resets detectedBeacons, starts the scan and schedules a ScanFinishTask
 * five seconds later on handler. Scan hits reach the list through BeaconScanCallback and
 * ParseScanTask. ScanFinishTask shares this service's fields, stops the scan and acts on the
 * results.
 */
package com.solbedex.ibeacon.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.solbedex.ibeacon.IBeacon;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class IBeaconService extends Service {

    Handler handler = new Handler();
    private final String uuidsPrefKey = "uuids"; 
    private Runnable stopScanTask = null;
    Context context;
    BluetoothAdapter bluetoothAdapter;
    ArrayList<IBeacon> detectedBeacons;
    BluetoothAdapter.LeScanCallback leScanCallback = new BeaconScanCallback(this);
	
@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is used only through start requests.
		return null;
	}
	
	@Override
	public void onCreate(){
		context = this;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId){
	BluetoothManager bluetoothManager = (BluetoothManager)getApplicationContext().getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        setScanning(true);
	    // START_STICKY asks the system to recreate the service after it is killed, which leads to
	    // another onStartCommand and a fresh scan.
	    return START_STICKY;
	}

	
	@Override
	public void onDestroy() {
        Log.i("IBeaconService", "onDestroy called. Stopping scanning...");
        setScanning(false);
	    // Removing the pending task keeps ScanFinishTask from running after the service is
	    // destroyed.
	    handler.removeCallbacks(stopScanTask);
	    if (bluetoothAdapter != null) {
	    	bluetoothAdapter.stopLeScan(leScanCallback);
	    }
	}
    
    private void setScanning(Boolean enable) {
    	
    if (bluetoothAdapter == null) {
        Log.e("IBeaconService", "No bluetooth adapter...  We cannot start scanning for BLE devices.");
        return;
    }
    if (enable) {
        // stops scanning and evaluates the results after a fixed scan period; a second start
        // cancels the earlier scan's pending task first
        handler.removeCallbacks(stopScanTask);
    	stopScanTask = new ScanFinishTask(this);
        handler.postDelayed(stopScanTask, 5000); // 5 seconds = 5000
        // Each round starts its evaluation with an empty list.
        detectedBeacons = new ArrayList<IBeacon>();
        // A failure to start is only logged; the ScanFinishTask already scheduled still runs after
        // five seconds.
        try {
        bluetoothAdapter.startLeScan(leScanCallback);
        }catch (Exception e) {
            Log.e("TAG", "Exception starting bluetooth scan.  Perhaps bluetooth is disabled or unavailable?");
        }
    } else {
    	bluetoothAdapter.stopLeScan(leScanCallback);
    }
}
}
