/*
 * Parcelable carrier for a map from form field view ids to billing values, so the values can be
 * passed between Android components. writeToParcel writes the map with writeMap, and fromParcel,
 * used by CREATOR, reads it back into a fresh HashMap; the two sides must stay symmetric.
 */
package com.evsanor.pressreader.android.registration;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class BillingInfoUiData implements Parcelable {

    /**
     * Keyed by field view id, as filled by RegistrationConfig.toBillingInfo.
     */
    public Map<Integer, String> values;

    public BillingInfoUiData(Map<Integer, String> values) {
        this.values = values;
    }

    public static final Creator<BillingInfoUiData> CREATOR = new Creator<BillingInfoUiData>() {
        @Override
        public BillingInfoUiData createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        @Override
        public BillingInfoUiData[] newArray(int size) {
            return new BillingInfoUiData[size];
        }
    };

    public static BillingInfoUiData fromParcel(Parcel parcel) {
        Map<Integer, String> map = new HashMap<>();
        // readMap fills the map passed in rather than returning a new one.
        parcel.readMap(map, HashMap.class.getClassLoader());
        return new BillingInfoUiData(map);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeMap(values);
    }
}
