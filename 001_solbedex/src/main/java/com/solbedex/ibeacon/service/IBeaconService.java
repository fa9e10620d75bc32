/*
 * Runs one five-second Bluetooth LE scan each time the service is started. onStartCommand gets the
 * adapter and calls setScanning(true). That clears the shared beacon list, schedules a
 * ScanFinishTask on the handler 5000 ms later and starts the scan with a ScanCallback. Each scan
 * result becomes a BeaconParseTask, which posts parsed beacons back through the handler into the
 * list. ScanFinishTask then stops the scan and judges the list, while onDestroy stops scanning and
 * cancels a pending finish task.
 */
package com.solbedex.ibeacon.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.solbedex.ibeacon.IBeacon;

import java.util.ArrayList;

@TargetApi(18)
public class IBeaconService extends Service {
    BluetoothAdapter bluetoothAdapter;
    Context context;
    ArrayList<IBeacon> beacons;
    /**
     * Bound to the looper of the thread that builds the service, so ScanFinishTask and the list
     * adds posted by BeaconParseTask run one after another on that thread.
     */
    Handler handler = new Handler();
    private Runnable timeoutTask = null;
    private final String uuidsKey = "uuids";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        this.context = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        setScanning(true);

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i("IBeaconService", "onDestroy called. Stopping scanning...");
        setScanning(false);
        handler.removeCallbacks(timeoutTask);
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    private void setScanning(Boolean _enable) {
        if (bluetoothAdapter == null) {
            Log.e("IBeaconService", "No bluetooth adapter...  We cannot start scanning for BLE devices.");
            return;
        }
        if (_enable) {
            timeoutTask = new ScanFinishTask(this);

            // Delay before stopping scanning and how long the scanning window will be
            handler.postDelayed(timeoutTask, 5 * 1000);
            // A new list for each scan window, created before startLeScan because results can
            // arrive at once. If starting the scan throws, the finish task still fires and sees an
            // empty list.
            beacons = new ArrayList<>();
            try {
                bluetoothAdapter.startLeScan(leScanCallback);
            } catch (Exception _e) {
                Log.e("TAG", "Exception starting bluetooth scan.  Perhaps bluetooth is disabled or unavailable?");
            }
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Built during construction, so onDestroy and ScanFinishTask hand stopLeScan the same callback
     * object that startLeScan was given.
     */
    BluetoothAdapter.LeScanCallback leScanCallback =
            new ScanCallback(this);
}
