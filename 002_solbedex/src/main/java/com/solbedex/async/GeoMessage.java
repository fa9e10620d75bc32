package com.solbedex.async;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * GeoMessage class responsible for keeping
 * geofence monitoring messages and locations
 * informations.
 *
 * @see Parcelable
 * @see Serializable
 */
public class GeoMessage implements Parcelable, Serializable {

	/**
	 * Serial version for Java serialization.
	 */
	private static final long serialVersionUID = 1L;

	@SerializedName("id")
	public int 			id;

	@SerializedName("title")
	public String 		title;

	@SerializedName("siteURL")
	public String 		siteURL;
		
	@SerializedName("message")
	public String 		message;
	
	@SerializedName("imageURL")
	public String 		imageURL;
	
	@SerializedName("latitude")
	public String 		latitude;

	@SerializedName("longitude")
	public String 		longitude;

	@SerializedName("micronodeName")
	public String 		micronodeName;

	@SerializedName("micronodeProximity")
	public Integer 		micronodeProximity;




	
	/**
	 * Constructs GeoMessage object from a {@link Parcel}
	 * 
	 * @param in Parcel object containing the data
	 */
	public GeoMessage(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them; adding or reordering a
		// field means changing both places together.
		id = in.readInt();
		title = in.readString();
		siteURL = in.readString();
		message = in.readString();
		imageURL = in.readString();
		latitude = in.readString();
		longitude = in.readString();
        micronodeName = in.readString();
        // A missing proximity is written as 0, so after a round trip through a Parcel it comes
        // back as 0, never null.
        micronodeProximity = in.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(title);
		out.writeString(siteURL);
		out.writeString(message);
		out.writeString(imageURL);
		out.writeString(latitude);
		out.writeString(longitude);

        // always written so the layout matches the constructor's reads
        out.writeString(micronodeName);
        // Unboxing a null Integer would throw, hence the 0 substitute.
        out.writeInt(micronodeProximity != null ? micronodeProximity : 0);
	}

	/**
	 * Android finds this field by the name CREATOR through reflection; renaming it breaks
	 * unparcelling.
	 */
	public static final Parcelable.Creator<GeoMessage> CREATOR = new GeoMessageCreator();
}
