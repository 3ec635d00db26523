/*
 * Parcelable record of one hot spot: its location, zone id, name, industry, message and
 * expiration, passed between Android components through a Parcel. writeToParcel and fromParcel
 * must handle the fields in the same order (two doubles, four strings, one long), because a Parcel
 * carries no field names. CREATOR sends unparceling to fromParcel. Equality and hashing use only
 * latitude, longitude and hotZoneId, so two infos that differ only in name, industry, message or
 * expiration are equal.
 */
package com.evsanor.pressreader.android.core.hotzone.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HotSpotInfo implements Parcelable {
    public String hotZoneId;
    public String hotZoneName;
    public String industry;
    public String message;
    public double latitude;
    public double longitude;
    /**
     * Stays 0 unless set directly or read from a parcel.
     */
    public long expiration =0 ;

    protected HotSpotInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Reordering either side shifts every later
     * field.
     */
    private static HotSpotInfo fromParcel(Parcel in) {
        HotSpotInfo info = new HotSpotInfo();
        info.latitude = in.readDouble();
        info.longitude = in.readDouble();
        info.hotZoneId = in.readString();
        info.hotZoneName = in.readString();
        info.industry = in.readString();
        info.message = in.readString();
        info.expiration = in.readLong();

        return info;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || HotSpotInfo.class != other.getClass()) {
            return false;
        }

        HotSpotInfo that = (HotSpotInfo) other;

        // Double.compare, unlike ==, treats NaN as equal to NaN and keeps 0.0 and -0.0 apart,
        // which matches the doubleToLongBits hashing below.
        if (Double.compare(that.latitude, latitude) != 0) return false;
        if (Double.compare(that.longitude, longitude) != 0) return false;
        if (hotZoneId != null ? !hotZoneId.equals(that.hotZoneId) : that.hotZoneId != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Folds each double's 64 bits into an int by XORing the high and low halves, then combines
        // the parts with the factor 31.
        temp = Double.doubleToLongBits(latitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (hotZoneId != null ? hotZoneId.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(hotZoneId);
        dest.writeString(hotZoneName);
        dest.writeString(industry);
        dest.writeString(message);
        dest.writeLong(expiration);
    }

    public static final Creator<HotSpotInfo> CREATOR = new Creator<HotSpotInfo>() {
        @Override
        public HotSpotInfo createFromParcel(Parcel in) {
            return HotSpotInfo.fromParcel(in);
        }

        @Override
        public HotSpotInfo[] newArray(int size) {
            return new HotSpotInfo[size];
        }
    };

}
