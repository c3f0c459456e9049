/*
 * Parcelable record of a colour, held as an int and a hex string, with two long times. The private
 * parcel constructor reads the fields in exactly the order writeToParcel writes them (long
 * timestamp, int colour, long updatedAt, string hex). Changing one order without the other would
 * put values in the wrong fields. CREATOR is the only way to build an instance here.
 */
package com.qc.ailed.alarm;

public class ColorItem implements android.os.Parcelable {
    public static final android.os.Parcelable.Creator<com.qc.ailed.alarm.ColorItem> CREATOR = new android.os.Parcelable.Creator<com.qc.ailed.alarm.ColorItem>() {
        public ColorItem create(android.os.Parcel parcel) {
            return new com.qc.ailed.alarm.ColorItem(parcel);
        }

        public ColorItem[] createArray(int length) {

            return new com.qc.ailed.alarm.ColorItem[length];
        }

        @Override
        public ColorItem createFromParcel(android.os.Parcel parcel) {
            // Delegates to create, just as newArray delegates to createArray.
            return create(parcel);
        }

        @Override
        public ColorItem[] newArray(int length) {
            return createArray(length);
        }
    };
    protected final long updatedAt;
    protected int color;
    protected String hexColor;
    protected final long timestamp;

    private ColorItem(android.os.Parcel in) {
        this.timestamp = in.readLong();

        this.color = in.readInt();
        this.updatedAt = in.readLong();
        this.hexColor = in.readString();
    }

    /**
     * Drops the alpha byte, e.g. 0xFF112233 gives "#112233". The alpha is set to ff first, so the
     * hex string always has eight digits, e.g. 0x00000005 gives "#000005".
     */
    public static String toHex(int color) {

        return "#" + java.lang.Integer.toHexString(color | 0xFF000000).substring(2);
    }

    public long getTimestamp() {

        return timestamp;
    }

    @Override
    public int describeContents() {
        // Zero means no special objects, such as file descriptors, are written.
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeLong(this.timestamp);

        dest.writeInt(this.color);
        dest.writeLong(this.updatedAt);
        dest.writeString(this.hexColor);
    }
}
