/*
 * Runs once at the end of each scan window, on the service handler, and reduces the beacons in the
 * service's shared list to one result. It stops the scan and keeps only the beacons whose minor
 * value wins a frequency vote. It averages their RSSI into the first survivor and checks that
 * beacon's proximity UUID against the comma-separated "uuids" preference. A monitored beacon sets
 * the "interval" preference to 15, refreshes LatestTimestamp and is broadcast as
 * com.solbedex.ibeacon.detected. Otherwise the interval moves to 60 once LatestTimestamp is five
 * minutes old.
 */
package com.solbedex.ibeacon.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.solbedex.util.BeaconMinorComparator;
import com.solbedex.util.ConfigReader;
import com.solbedex.ibeacon.IBeacon;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

final class ScanFinishTask implements Runnable {

    final IBeaconService service;

    ScanFinishTask(IBeaconService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.bluetoothAdapter.stopLeScan(service.leScanCallback);
        Date currentDate = new Date();

        String intervalPref = ConfigReader.getStringPreference(service.getApplicationContext(), "interval");
        // When the fallback 0 is used, neither 15 nor 60 matches it, so the checks below send an
        // update.
        int currentInterval = ConfigReader.parseIntOrDefault(intervalPref, 0);

        if (service.beacons.size() > 0) {
            BeaconMinorComparator comparator = new BeaconMinorComparator();
            // Sorting first decides which beacon of the winning minor ends up at index 0, the one
            // that gets the averaged RSSI and is broadcast.
            Collections.sort(service.beacons, comparator);

            // Determine which Minor number is the most common.

            // Adding to the list the Minor number of each Beacon
            List<Integer> beaconNumbersList = new ArrayList<>();
            ListIterator<IBeacon> iter = service.beacons.listIterator();
            while (iter.hasNext()) {
                IBeacon beacon = iter.next();
                beaconNumbersList.add(beacon.getMinor());
            }

            // Grouping the numbers and vote with the most votes is kept
            Set<Integer> uniqueMinor = new HashSet<>(beaconNumbersList);
            int listFrequency = 0;
            int mostFrequentNumber = 0;
            Boolean firstElement = true;

            // The first value seeds the count, and the >= test hands ties to the value visited
            // later in HashSet order. Example: minors 3,3,7,7,9 give counts 2,2,1, so the winner
            // is whichever of 3 and 7 the set yields last.
            for (Integer num : uniqueMinor) {
                if (firstElement)
                    listFrequency = Collections.frequency(beaconNumbersList, num);

                if (Collections.frequency(beaconNumbersList, num) >= listFrequency) {
                    mostFrequentNumber = num;
                    listFrequency = Collections.frequency(beaconNumbersList, num);
                }

                firstElement = false;
            }

            // Remove all the other beacons in the list that do not match the winning number
            iter = service.beacons.listIterator();
            IBeacon beacon;
            while (iter.hasNext()) {
                beacon = iter.next();
                if (beacon.getMinor() != mostFrequentNumber)
                    iter.remove();
            }

            // Average RSSI of the beacons with the winning Minor number
            int rssi_avg = 0;
            Iterator<IBeacon> iterator = service.beacons.iterator();
            while (iterator.hasNext()) {
                IBeacon rssiBeacon = iterator.next();
                rssi_avg += rssiBeacon.getRssi();
            }

            // At least one beacon carries the winning minor, so the divisor is never zero. Integer
            // division truncates, for example -70 and -71 sum to -141 and give -70.
            rssi_avg = rssi_avg / service.beacons.size();
            service.beacons.get(0).setRssi(rssi_avg);

            Log.i("IBeaconService", "** Beacon Returned: " + service.beacons.get(0).getProximityUuid() +
                    " - Major: " + service.beacons.get(0).getMajor() + " - Minor: " + service.beacons.get(0).getMinor() +
                    " - Rssi: " + service.beacons.get(0).getRssi());

            String beaconUUID = service.beacons.get(0).getProximityUuid();

            SharedPreferences settings = service.context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
            String uuids = settings.getString("uuids", "");

            // Entries are compared exactly, without trimming, so a space after a comma stops a
            // UUID from matching.
            List<String> uuidsList = new ArrayList<>(Arrays.asList(uuids.split(",")));

            // We check if the beacon is within monitored region
            if (uuidsList.contains(beaconUUID)) {
                // Only an in-region beacon refreshes LatestTimestamp, and the early return skips
                // the five-minute check below.
                if (currentInterval != 15) {
                    updateInterval(15);
                }

                try {
                    storeLatestDate(new Date().getTime());
                } catch (ParseException e) {
                    Log.e("IBeaconService", "storeLatestTimestamp has thrown an exception");
                }

                // Broadcast the iBeacon
                Intent intent = new Intent();
                intent.setAction("com.solbedex.ibeacon.detected");
                intent.putExtra("iBeacon", service.beacons.get(0));
                service.sendBroadcast(intent);

                return;
            }

            Log.i("IBeaconService", "This beacon is not part of the monitored regions. Skipping it.");
            try {
                // The switch to 60 waits until 300000 ms have passed since the last in-region
                // beacon. A timestamp stored 299000 ms ago keeps the current interval.
                if (currentDate.getTime() - getLatestTimestamp().getTime() >= 5 * 60 * 1000 && currentInterval != 60) {
                    updateInterval(60);
                }
            } catch (ParseException e) {
                Log.e("IBeaconService", "storeLatestTimestamp has thrown an exception");
            }
            return;
        }

        Log.i("IBeaconService", "No iBeacon found...");

        try {
            if (currentDate.getTime() - getLatestTimestamp().getTime() >= 5 * 60 * 1000 && currentInterval != 60) {
                updateInterval(60);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * An absent key yields epoch 0, so a device that never stored a timestamp passes the
     * five-minute test at once.
     */
    private Date getLatestTimestamp() throws ParseException {
        SharedPreferences settings = service.context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
        return new Date(settings.getLong("LatestTimestamp", 0));
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background.
     */
    private void storeLatestDate(Long date) throws ParseException {
        SharedPreferences settings = service.context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor solbedexPrefsEditor = settings.edit();
        solbedexPrefsEditor.putLong("LatestTimestamp", date);
        solbedexPrefsEditor.apply();
    }

    /**
     * Stores the interval as a string, matching how ConfigReader values are read back. It then
     * broadcasts the change so SolbedexStartService's registered receiver can pick it up.
     */
    private void updateInterval(int interval) {
        SharedPreferences settings = service.context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor solbedexPrefsEditor = settings.edit();
        solbedexPrefsEditor.putString("interval", String.valueOf(interval));
        solbedexPrefsEditor.apply();

        Intent intent = new Intent();
        intent.setAction("IntervalUpdateBroadcast");
        intent.putExtra("intervalUpdate", interval);
        service.sendBroadcast(intent);
    }
}
