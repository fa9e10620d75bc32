package com.solbedex.ibeacon.service;

import android.os.AsyncTask;

import com.solbedex.ibeacon.IBeacon;

final class BeaconParseTask extends AsyncTask<ScanResult, Void, Void> {

    final IBeaconService service;

    BeaconParseTask(IBeaconService service) {
        this.service = service;
    }

    @Override
    protected final void onPreExecute() {
    }

    @Override
    protected final void onProgressUpdate(Void... values) {
    }

    @Override
    protected final void onPostExecute(Void result) {
    }

    /**
     * Only the first ScanResult is used. Records that do not parse as an iBeacon come back null and
     * are dropped. The add is posted to the service handler, the thread ScanFinishTask reads the
     * list on.
     */
    @Override
    protected final Void doInBackground(ScanResult... params) {
        IBeacon iBeacon = IBeacon.fromScanRecord(params[0].scanRecord, params[0].rssi);
        if (iBeacon != null)
            service.handler.post(new Runnable() {
                public void run() { service.beacons.add(iBeacon); }
            });
        return null;
    }
}
