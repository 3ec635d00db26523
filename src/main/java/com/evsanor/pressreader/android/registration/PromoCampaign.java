/*
 * Parcelable holder for a promotion's title, subtitle and duration. The parcel constructor reads
 * the fields in exactly the order writeToParcel writes them (title, subtitle, duration), so adding
 * a field means changing both together. Subscription carries an instance through its own parcel
 * with writeParcelable.
 */
package com.evsanor.pressreader.android.registration;

import android.os.Parcel;
import android.os.Parcelable;

public class PromoCampaign implements Parcelable {

    private String title;
    private String subtitle;
    /**
     * Subscription.formatTemplate adds this many days to today to build the promo start date.
     */
    private int duration;

    protected PromoCampaign(Parcel in) {
        title = in.readString();
        subtitle = in.readString();
        duration = in.readInt();
    }

    public int getDuration() {
        return duration;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeInt(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PromoCampaign> CREATOR = new Creator<PromoCampaign>() {
        @Override
        public PromoCampaign createFromParcel(Parcel in) {
            return new PromoCampaign(in);
        }

        @Override
        public PromoCampaign[] newArray(int size) {
            return new PromoCampaign[size];
        }
    };

    /**
     * Starts with null strings and zero duration; the setters fill it in.
     */
    public PromoCampaign() {
    }
}
