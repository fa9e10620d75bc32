/*
 * Lets Android rebuild GeoMessage objects from a Parcel through GeoMessage's Parcel constructor.
 */
package com.solbedex.async;

import android.os.Parcel;
import android.os.Parcelable;

final class GeoMessageCreator implements Parcelable.Creator<GeoMessage>
{
	@Override
	public GeoMessage createFromParcel(Parcel in) {
		return new GeoMessage(in);
	}

	@Override
	public GeoMessage[] newArray(int size) {
		return new GeoMessage[size];
	}
}
