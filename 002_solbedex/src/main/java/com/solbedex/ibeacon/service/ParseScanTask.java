package com.solbedex.ibeacon.service;

import android.os.AsyncTask;

import com.solbedex.ibeacon.IBeacon;

final class ParseScanTask extends AsyncTask<ScanResult, Void, Void>  {
    final IBeaconService service;
    
    ParseScanTask(IBeaconService service) {
        this.service = service;
    }

    @Override
    protected void onPreExecute(){ }

    @Override
    protected Void doInBackground(ScanResult... params) {
    	// Only the first argument is used. The callback always passes exactly one.
    	ScanResult scan = params[0];
		// Unrecognised records return null and are dropped. Parsed beacons are added on the
		// service's main-thread handler, where ScanFinishTask reads the list, into whatever
		// detectedBeacons list the service holds then.
		IBeacon iBeacon = IBeacon.fromScanRecord(scan.scanRecord, scan.rssi);
		if (iBeacon != null) {
			this.service.handler.post(new Runnable() {
				public void run() { service.detectedBeacons.add(iBeacon); }
			});
		}
		return null;
    }

    @Override
    protected void onProgressUpdate(Void... params) {
    }

    @Override
    protected void onPostExecute(Void result){
        
    }
}
