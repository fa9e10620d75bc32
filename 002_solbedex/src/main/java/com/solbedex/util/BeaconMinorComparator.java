/*
 * Orders beacons by ascending minor and returns -1, 0 or 1; beacons with equal minors compare as 0
 * whatever their UUID or major.
 */
package com.solbedex.util;

import com.solbedex.ibeacon.IBeacon;

import java.util.Comparator;

public final class BeaconMinorComparator implements Comparator<IBeacon> {
	  @Override
	  public int compare(IBeacon i1, IBeacon i2) {
	    if (i1.getMinor() == i2.getMinor()) {
	      return 0;
	    } else if (i1.getMinor() > i2.getMinor()) {
	      return 1;
	    } else {
	      return -1;
	    }
	  }
	}
