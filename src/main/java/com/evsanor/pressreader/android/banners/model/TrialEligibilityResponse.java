/*
 * Holds the JSON result of a trial eligibility check, with Gson mapping fields by their serialized
 * names, and exposes the eligibility flag as a BooleanProvider value. It can be passed through a
 * Parcel, so writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.evsanor.pressreader.android.banners.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.evsanor.pressreader.android.personalization.BooleanProvider;

public class TrialEligibilityResponse implements Parcelable, BooleanProvider {

    @SerializedName("isEligible")
    public boolean eligible;

    @SerializedName("notEligibleReason")
    public int reason;

    @SerializedName("promoCode")
    public String promoCode;

    public TrialEligibilityResponse() {
    }

    @Override
    public boolean getValue() {
        return eligible;
    }

    /**
     * Equality looks only at eligible, so two responses with different reason or promoCode compare
     * equal; hashCode follows the same rule to stay consistent with it.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof TrialEligibilityResponse)) {
            return false;
        }

        TrialEligibilityResponse other = (TrialEligibilityResponse) obj;
        return eligible == other.eligible;
    }

    @Override
    public int hashCode() {
        return eligible ? 1 : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as eligible byte, then promoCode, then reason; the Parcel constructor reads in
        // exactly this order, so changing one side requires changing the other.
        dest.writeByte(eligible ? (byte) 1 : (byte) 0);
        dest.writeString(promoCode);
        dest.writeInt(reason);
    }

    protected TrialEligibilityResponse(Parcel in) {
        this.eligible = in.readByte() != 0;
        this.promoCode = in.readString();
        this.reason = in.readInt();
    }

    public static final Creator<TrialEligibilityResponse> CREATOR = new Creator<TrialEligibilityResponse>() {
        @Override
        public TrialEligibilityResponse createFromParcel(Parcel source) {
            return new TrialEligibilityResponse(source);
        }

        @Override
        public TrialEligibilityResponse[] newArray(int size) {
            return new TrialEligibilityResponse[size];
        }
    };
}
