/*
 * Parcelable creator that rebuilds an IBeacon from a Parcel through IBeacon's Parcel constructor.
 */
package com.solbedex.ibeacon;

import android.os.Parcel;
import android.os.Parcelable;

final class IBeaconCreator implements Parcelable.Creator<IBeacon>
{
	@Override
	public IBeacon createFromParcel(Parcel in) {
		return new IBeacon(in);
	}

	@Override
	public IBeacon[] newArray(int size) {
		return new IBeacon[size];
	}
}
