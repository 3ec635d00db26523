/*
 * Parcelable record of an issue with a name, date, version and schedule, built empty, from a date
 * or from a Publication. Two instances are equal when their name and date match; version and
 * schedule play no part.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class IssueDateInfo implements Parcelable {

    public String name;
    public Date date;
    public int version;
    public String schedule;

    public IssueDateInfo() {
    }

    public IssueDateInfo(Date date) {
        this.date = date;
    }

    /**
     * Copies the publication's date and version, and fills schedule from its expungeVersion field;
     * name stays null.
     */
    public IssueDateInfo(Publication np) {
        date = np.issueDate;
        version = np.issueVersion;
        schedule = np.expungeVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IssueDateInfo that = (IssueDateInfo) o;

        // Equality and hashCode both use only name and date, null-safe on each. Entries that
        // differ only in version or schedule therefore collapse in sets and maps.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return date != null ? date.equals(that.date) : that.date == null;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (date != null ? date.hashCode() : 0);
        return result;
    }

    /**
     * Reads fields in the order writeToParcel writes them: name, date, version, schedule. Changing
     * one side without the other misreads every later field.
     */
    protected IssueDateInfo(Parcel in) {
        name = in.readString();
        date = (Date) in.readSerializable();
        version = in.readInt();
        schedule = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeSerializable(date);
        dest.writeInt(version);
        dest.writeString(schedule);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IssueDateInfo> CREATOR = new Creator<IssueDateInfo>() {
        @Override
        public IssueDateInfo createFromParcel(Parcel in) {
            return new IssueDateInfo(in);
        }

        @Override
        public IssueDateInfo[] newArray(int size) {
            return new IssueDateInfo[size];
        }
    };
}
