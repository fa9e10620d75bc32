/*
 * Ends a five-second scan round and picks the polling interval from what was seen. It stops the
 * scan, keeps only the beacons that share the most frequent minor, and writes their average RSSI
 * into the first one. It then checks that beacon's UUID against the comma-separated "uuids"
 * preference. A match stores LatestTimestamp, sets the interval to 15 if needed and broadcasts the
 * beacon. Otherwise, or when no beacons were seen, the interval moves to 60 once five minutes have
 * passed since LatestTimestamp. Scanning is not restarted here.
 */
package com.solbedex.ibeacon.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.solbedex.ibeacon.IBeacon;
import com.solbedex.util.BeaconMinorComparator;
import com.solbedex.util.ConfigReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

final class ScanFinishTask implements Runnable  {
   
    final IBeaconService service;
    
    ScanFinishTask (IBeaconService service) {
        this.service = service;
     }

    @Override
        public void run() {
        	
            
            service.bluetoothAdapter.stopLeScan(service.leScanCallback);
            Date dt = new Date();
            String intervalString = ConfigReader.getStringPreference(service.getApplicationContext(), "interval");
            // An empty or non-numeric stored interval reads as 0, which matches neither 15 nor 60,
            // so whichever switch is reached next fires.
            int intervalInt = ConfigReader.parseIntOrDefault(intervalString, 0);
            
            
            /* Beacon Validation / Filtering */
           
            if (service.detectedBeacons.size() > 0) {
            	
            	// Find the most common minor value among the detected beacons
            	
				BeaconMinorComparator comparator = new BeaconMinorComparator();
				Collections.sort(service.detectedBeacons, comparator);
				
				List<Integer> minorValues = new ArrayList<Integer>();
				 
				ListIterator<IBeacon> listIterator = service.detectedBeacons.listIterator();
				 
				while(listIterator.hasNext()) {
				    minorValues.add(listIterator.next().getMinor());
				}
				
				Set<Integer> uniqueMinor = new HashSet<Integer>(minorValues);
				 
				int commonDefaultBeaconMinor = 0;
				int currentHighest = 0;
				boolean initial = true;
				
				// The initial flag seeds currentHighest with the first value's count. Because the
				// test is >=, a later value in HashSet iteration order wins a tie, so with minors
				// [3, 3, 5, 5] either value may be chosen; with [3, 3, 5] the result is 3 with
				// count 2.
				for (Integer i : uniqueMinor) {
				    if(initial) {
				        currentHighest = Collections.frequency(minorValues, i);
				        initial = false;
				    }
				    if(Collections.frequency(minorValues, i) >= currentHighest) {
				        currentHighest = Collections.frequency(minorValues, i);
				        commonDefaultBeaconMinor = i;
					}
				}
				 

				// Loop through the list of beacons and remove any item that does not have the
				// most common minor number 
				ListIterator<IBeacon> iterator = service.detectedBeacons.listIterator();

				// Removal goes through the iterator to avoid ConcurrentModificationException; the
				// winning minor occurs in the list, so at least one beacon remains.
				while (iterator.hasNext()) {
					if (iterator.next().getMinor() != commonDefaultBeaconMinor) {
						iterator.remove();
					}
				}
            	            	

            	// Calculate the average RSSI of all the beacons
            	int rssiTotal = 0;
            	for (IBeacon eachBeacon : service.detectedBeacons){
            		rssiTotal += eachBeacon.getRssi();
            	}
            	
            	// The divisor is at least 1 after the filter. Integer division truncates toward
            	// zero: -60 and -63 total -123 and give -61.
            	int rssiAvg = rssiTotal / service.detectedBeacons.size();
            	// Only the first beacon carries the average, and that is the one that is logged,
            	// matched and broadcast.
            	service.detectedBeacons.get(0).setRssi(rssiAvg);
            	
            	Log.i("IBeaconService", "** Beacon Returned: "+ service.detectedBeacons.get(0).getProximityUuid()+" - Major: "+service.detectedBeacons.get(0).getMajor()+" - Minor: "+service.detectedBeacons.get(0).getMinor()+" - Rssi: "+service.detectedBeacons.get(0).getRssi());
            	String beaconUUID = service.detectedBeacons.get(0).getProximityUuid();
            	
            	String uuids = service.context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).getString("uuids", "");
            	// contains needs an exact string match, so stored UUIDs must be lowercase and
            	// hyphenated like the ones fromScanRecord builds.
            	List<String> uuidsList = new ArrayList<String>(Arrays.asList(uuids.split(",")));
            	Boolean match = uuidsList.contains(beaconUUID);
            	
				if (match) {
					// The check avoids a rewrite and a broadcast when the interval is already 15.
					if (intervalInt != 15) {
						// Update is required!
						sendIntervalUpdate(15);
					}


					// A known beacon was seen: save the timestamp
					SharedPreferences.Editor editor = service.context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).edit();
					editor.putLong("LatestTimestamp", new Date().getTime());
					editor.apply();
	    			    			    		
	    		    // Bail out as we detected a beacon
					Intent intent = new Intent();
					intent.setAction("com.solbedex.ibeacon.detected");
					intent.putExtra("iBeacon", service.detectedBeacons.get(0));
					service.sendBroadcast(intent);
    			    
	    		    return;		
	    	    }
				else {
            		// A beacon with an unknown UUID counts the same as no beacon for the
            		// five-minute rule.
            		long msDiff = dt.getTime() - getLatestTimestamp().getTime();
            			
            		// If five minutes have passed since the last known beacon,
            		// switch to the 60 interval.
            		if (msDiff >= 300000) {
            			if (intervalInt != 60) {
            				// Update is required!
            				sendIntervalUpdate(60);
            			}
            		}
            	}
              
            } else {
                Log.i("IBeaconService", "No iBeacon found...");
            	long msDiff = dt.getTime() - getLatestTimestamp().getTime();
                      
                // If five minutes have passed since the last known beacon,
                // switch to the 60 interval.
                if (msDiff >= 300000) {
                        if (intervalInt != 60) {
                                // Update is required!
                                sendIntervalUpdate(60);
                        }
                }
            }
            
            
        }
    
    private Date getLatestTimestamp() {
        
        long latestTimestamp;
        SharedPreferences settings = service.context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
        // A missing LatestTimestamp reads as 0, so the difference is measured from the epoch and
        // is far above five minutes.
        latestTimestamp = settings.getLong("LatestTimestamp", 0);
        return new Date(latestTimestamp);
	}
    
    /**
     * Stores the interval as a string, the form run reads back through ConfigReader, then
     * broadcasts the int under "intervalUpdate".
     */
    private void sendIntervalUpdate(int interval) {
        SharedPreferences.Editor editor = service.context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).edit();
		editor.putString("interval", String.valueOf(interval));
		editor.apply();
		
		Intent intent = new Intent();
		intent.setAction("IntervalUpdateBroadcast");
        intent.putExtra("intervalUpdate", interval);
        service.sendBroadcast(intent);
    }    
        
        
}
