/*
 * Carries one geofenced alert between Android components. Gson fills it from JSON using the
 * `@SerializedName` keys, and Android's `Parcel` mechanism copies it across process or intent
 * boundaries. The `Parcel` constructor reads six strings and then one int, in exactly the order
 * `writeToParcel` writes them. `CREATOR` is the hook the platform uses to rebuild single instances
 * and arrays.
 */
package com.solbedex.async;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class GeoAlert implements Parcelable {
	
	@SerializedName("title")
	public String title;
	@SerializedName("link")
	public String link;
	@SerializedName("description")
	public String description;
	@SerializedName("imageurl")
	public String imageurl;
	@SerializedName("geofence_latitude")
	public String geofence_latitude;
	@SerializedName("geofence_longitude")
	public String geofence_longitude;
	@SerializedName("notification_id")
	public int notification_id;
	
	/**
	 * Parcels carry no field names, so these reads must follow the order in `writeToParcel`;
	 * swapping two lines would silently put each value into the wrong field.
	 */
	public GeoAlert(Parcel source) {
        title = source.readString();
        link = source.readString();
        description = source.readString();
        imageurl = source.readString();
		geofence_latitude = source.readString();
		geofence_longitude = source.readString();
		notification_id = source.readInt();
    }
	
	@Override
    public int describeContents() {
        return 0;
    }
 
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(link);
        dest.writeString(description);
        dest.writeString(imageurl);
        dest.writeString(geofence_latitude);
        dest.writeString(geofence_longitude);
        dest.writeInt(notification_id);
    }
 
    /**
     * The platform finds this by the exact name `CREATOR`; `newArray` only allocates and leaves
     * every slot null.
     */
    public static final Parcelable.Creator<GeoAlert> CREATOR = new Parcelable.Creator<GeoAlert>() {
        @Override
        public GeoAlert createFromParcel(Parcel in) {
            return new GeoAlert(in);
        }
 
        @Override
        public GeoAlert[] newArray(int size) {
            return new GeoAlert[size];
        }
    };
}
