/*
 * Service that undoes SolbedexStartService: it cancels the repeating notify alarm, stops the
 * notify and start services, stops IBeaconService when Bluetooth LE is supported and the adapter
 * is on, and then stops itself. It keeps no state between starts.
 */
package com.solbedex.logic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.solbedex.ibeacon.service.IBeaconService;
import com.solbedex.service.SolbedexNotifyService;
import com.solbedex.service.SolbedexNotifyServiceReceiver;

public class SolbedexStopService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AlarmManager alarmManager = (AlarmManager) this.getApplicationContext().getSystemService(ALARM_SERVICE); 
		Intent updateServiceIntent = new Intent(this.getApplicationContext(), SolbedexNotifyServiceReceiver.class);
		// Built with the same target, request code 0 and flag as the start service's alarmIntent,
		// so it matches and the cancel below removes that alarm.
		PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, updateServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	

		// Stop the SolbeDex repeating service.
		alarmManager.cancel(pendingUpdateIntent);

		Log.i("SolbedexStopService", "Stopping SolbeDex service..." );

		Intent notifyIntent = new Intent(this, SolbedexNotifyService.class);
		stopService(notifyIntent);

		Intent startIntent = new Intent(this, SolbedexStartService.class);
		// Stopping the start service lets its onDestroy unregister the interval receiver.
		stopService(startIntent);
		
		int android_version = Build.VERSION.SDK_INT;
		boolean bluetoothAvailable = false;
		// bluetoothAvailable becomes true only on API 18 or later with the LE feature; below that,
		// the beacon service is never stopped here.
		if (android_version >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            // Use this check to determine whether BLE is supported on the device.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            	bluetoothAvailable = true;
            }
		
		}
		
		// A supported device still needs an enabled adapter to count.
		if (bluetoothAvailable) {
          	
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            // Checks whether Bluetooth is enabled.
            if (!bluetoothAdapter.isEnabled()) {
            	bluetoothAvailable = false;
            } else {
            	bluetoothAvailable = true;
            }
			
		}
		
		if (bluetoothAvailable) {
			Log.i("SolbedexStopService", "Stopping SolbeDex IBeacon service..." );
			Intent beaconIntent = new Intent(this, IBeaconService.class);
			stopService(beaconIntent);
		}
		
		this.stopSelf();

		// START_NOT_STICKY, so the system does not restart this one-shot service.
		return START_NOT_STICKY;
	}

}
