/*
 * Turns a raw BLE scan record into a beacon identity (proximity UUID, major, minor) plus signal
 * readings through fromScanRecord, and carries it between components as a Parcelable. Gson field
 * names come from the SerializedName annotations. equals and hashCode treat beacons with the same
 * UUID, major and minor as one.
 */
package com.solbedex.ibeacon;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

public final class IBeacon implements Parcelable {
  @SerializedName("proximityUuid")
  protected String uuid;
  @SerializedName("major")
  protected int major;
  @SerializedName("minor")
  protected int minor;
  @SerializedName("accuracy")
  protected double accuracy = 0.0;
  @SerializedName("rssi")
  protected int rssi;
  @SerializedName("txPower")
  protected int txPower;
  protected Double distance = null;

  private final static Boolean DEBUG = false;

  public double getAccuracy() {
    return accuracy;
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  public int getRssi(){
    return rssi;
  }

  public void setRssi(int val){
    rssi = val;
  }

  public int getTxPower() {
    return txPower;
  }

  public String getProximityUuid() {
    return uuid;
  }

  @Override
  public int hashCode(){
    return minor;
  }

  @Override
  public boolean equals(Object o){
    if (!(o instanceof IBeacon)){
      return false;
    }
    IBeacon other = (IBeacon)o;
    // Two null UUIDs count as equal, so such beacons compare by major and minor only.
    if (other.major==major && other.minor==minor && (other.uuid == null ? uuid == null : other.uuid.equals(uuid))){
      return true;
    }else{
      return false;
    }
  }


  public static IBeacon fromScanRecord(byte[] scanRecord, int rssi) {
    // Index 29 is the last byte read below, so a minimum of thirty bytes keeps every access in
    // range.
    if (scanRecord == null || scanRecord.length < 30) {
      // Too short to hold an iBeacon advertisement
      return null;
    }
    // Bytes 5 to 8 must match one of two fixed patterns: the first falls through to full parsing,
    // the second returns early, and anything else yields null.
    if ((scanRecord[5] & 0xff) == 0x4c &&
        (scanRecord[6] & 0xff) == 0 &&
        (scanRecord[7] & 0xff) == 2 &&
        (scanRecord[8] & 0xff) == 0x15) {
      // yes!  This is an iBeacon
    }
    else if ((scanRecord[5] & 0xff) == 0x2d &&
             (scanRecord[6] & 0xff) == 0x24 &&
             (scanRecord[7] & 0xff) == 0xbf &&
             (scanRecord[8] & 0xff) == 0x16) {
      // Only txPower is set here; uuid stays null and the int fields stay 0.
      IBeacon iBeacon = new IBeacon();
      // other advertisement format: only the tx power is read
      iBeacon.txPower = scanRecord[29];
      return iBeacon;
    }
    else {
      // This is not an iBeacon advertisement
      if (DEBUG) Log.i("IBeacon", "This is NOT an iBeacon advertisement: "+bytesToHex(scanRecord));
      return null;
    }

    IBeacon iBeacon = new IBeacon();

    // Two bytes form a big-endian unsigned value: 0x01 then 0x02 gives 1 * 256 + 2 = 258, and the
    // 0xff mask keeps 0xC8 at 200 rather than -56.
    iBeacon.major = (scanRecord[25] & 0xff) * 0x100 + (scanRecord[26] & 0xff);
    iBeacon.minor = (scanRecord[27] & 0xff) * 0x100 + (scanRecord[28] & 0xff);
    // txPower keeps the signed byte, so 0xC5 is stored as -59.
    iBeacon.txPower = scanRecord[29];
    iBeacon.rssi = rssi;

    // Offsets 9 to 24 become 32 lowercase hex digits, grouped 8-4-4-4-12 with hyphens.
    byte[] proximityUuidBytes = new byte[16];
    System.arraycopy(scanRecord, 9, proximityUuidBytes, 0, 16);
    String hexString = bytesToHex(proximityUuidBytes);
    StringBuilder sb = new StringBuilder();
    sb.append(hexString.substring(0,8));
    sb.append("-");
    sb.append(hexString.substring(8,12));
    sb.append("-");
    sb.append(hexString.substring(12,16));
    sb.append("-");
    sb.append(hexString.substring(16,20));
    sb.append("-");
    sb.append(hexString.substring(20,32));
    iBeacon.uuid = sb.toString();

    return iBeacon;
  }
		

  protected IBeacon() {
  }
  
  
  private final static char[] hexArray = "0123456789abcdef".toCharArray();
  private static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) {
      // Masking stops a negative byte from sign-extending into an out-of-range index; 0xAF then
      // yields 'a' and 'f', high nibble first.
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public IBeacon(Parcel in) {
    uuid = in.readString();
    major = in.readInt();
    minor = in.readInt();
    accuracy = in.readDouble();
    rssi = in.readInt();
    txPower = in.readInt();
  }

  public static final Parcelable.Creator<IBeacon> CREATOR
      = new IBeaconCreator();


  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the Parcel constructor's read order exactly, or later values land
    // in the wrong fields.
    dest.writeString(uuid);
    dest.writeInt(major);
    dest.writeInt(minor);
    dest.writeDouble(accuracy);
    dest.writeInt(rssi);
    dest.writeInt(txPower);
  }

}
