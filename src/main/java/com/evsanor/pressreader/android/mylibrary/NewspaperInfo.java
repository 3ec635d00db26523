/*
 * Parcelable value object that names one issue by cid and date, with an optional article id, page
 * number, service name and frequency. The static factories fill only cid and date, taken from
 * explicit values, from an issue string parsed by Issue, or from an IssueInfo. equals and hashCode
 * use all six fields. writeToParcel writes the fields in a fixed order, and the Parcel constructor
 * reads them back in that same order.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanor.pressreader.android.core.Frequency;
import com.evsanor.pressreader.android.core.IssueInfo;
import com.evsanor.pressreader.android.core.article.Issue;

import java.util.Date;

public class NewspaperInfo implements Parcelable {

    public String cid;
    public Date date;
    public String articleId;
    public int pageNumber;
    public String serviceName;
    public Frequency frequency;

    public NewspaperInfo() {
    }

    public static NewspaperInfo of(String cid, Date date) {
        final NewspaperInfo paper = new NewspaperInfo();
        paper.cid = cid;
        paper.date = date;
        return paper;
    }

    public static NewspaperInfo fromIssueString(String issue) {
        final NewspaperInfo paper = new NewspaperInfo();
        paper.cid = Issue.extractNewspaperId(issue);
        paper.date = Issue.extractDate(issue);
        return paper;
    }

    public static NewspaperInfo fromIssueInfo(IssueInfo issue) {
        final NewspaperInfo paper = new NewspaperInfo();
        paper.cid = issue.getCid();
        paper.date = issue.getIssueDate();
        return paper;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || NewspaperInfo.class != o.getClass()) return false;

        NewspaperInfo that = (NewspaperInfo) o;

        if (pageNumber != that.pageNumber) return false;
        // Each nullable field counts as equal when both sides are null or when equals holds. For
        // example, two papers with null cids still match on that field.
        if (cid != null ? !cid.equals(that.cid) : that.cid != null) return false;
        if (date != null ? !date.equals(that.date) : that.date != null) return false;
        if (articleId != null ? !articleId.equals(that.articleId) : that.articleId != null) return false;
        if (serviceName != null ? !serviceName.equals(that.serviceName) : that.serviceName != null) return false;
        // Frequency is compared by identity, which is correct because its ordinal() is used below,
        // so it is an enum.
        return frequency != null ? frequency == that.frequency : that.frequency == null;
    }

    @Override
    public int hashCode() {
        int result = cid != null ? cid.hashCode() : 0;
        result = 31 * result + (date != null ? date.hashCode() : 0);
        result = 31 * result + (articleId != null ? articleId.hashCode() : 0);
        result = 31 * result + pageNumber;
        result = 31 * result + (serviceName != null ? serviceName.hashCode() : 0);
        result = 31 * result + (frequency != null ? frequency.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cid);
        // -1 marks a missing date / frequency
        dest.writeLong(this.date != null ? this.date.getTime() : -1);
        dest.writeString(this.articleId);
        dest.writeInt(this.pageNumber);
        dest.writeString(this.serviceName);
        dest.writeInt(frequency != null ? frequency.ordinal() : -1);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Changing one order without
     * the other would misread every later field.
     */
    protected NewspaperInfo(Parcel in) {
        this.cid = in.readString();
        long tmpDate = in.readLong();
        this.date = tmpDate == -1 ? null : new Date(tmpDate);
        this.articleId = in.readString();
        this.pageNumber = in.readInt();
        this.serviceName = in.readString();
        // Receives the ordinal written earlier, or -1 when frequency was null.
        this.frequency = Frequency.Companion.fromIndex(in.readInt());
    }

    /**
     * Android rebuilds this type from a parcel through the public static CREATOR field required by
     * Parcelable.
     */
    public static final Parcelable.Creator<NewspaperInfo> CREATOR = new Parcelable.Creator<NewspaperInfo>() {
        public NewspaperInfo createFromParcel(Parcel source) {
            return new NewspaperInfo(source);
        }

        public NewspaperInfo[] newArray(int size) {
            return new NewspaperInfo[size];
        }
    };
}
