/*
 * Stand-in for the vendor video service's key/value parcelable (a device HAL type, not served by
 * any registry): only the fields that CodecController reads and writes.
 */
package vendor.xiaomi.hardware.videoservice;

public class Parcel {
    public String key;
    public int valueInt;
    public long valueLong;
    public String valueString;
    public boolean valueBoolean;
}
