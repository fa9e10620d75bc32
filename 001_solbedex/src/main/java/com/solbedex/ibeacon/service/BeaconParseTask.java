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
     * are dropped. This adds to the service list off the handler thread that later reads it.
     */
    @Override
    protected final Void doInBackground(ScanResult... params) {
        IBeacon iBeacon = IBeacon.fromScanRecord(params[0].scanRecord, params[0].rssi);
        if (iBeacon != null)
            service.beacons.add(iBeacon);
        return null;
    }
}
