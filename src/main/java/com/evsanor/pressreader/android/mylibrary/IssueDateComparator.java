package com.evsanor.pressreader.android.mylibrary;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.Comparator;
import java.util.Date;

/**
 * Sorts newest first: each step compares b to a, so higher values come earlier.
 */
public final class IssueDateComparator implements Comparator<MyLibraryItem> {

    // Falls back to the message id when the first value is not positive
    private Long getSortDate(MyLibraryItem item) {
        Long filterDate = item.getMessageDate();
        if (filterDate <= 0L) {
            filterDate = item.getMessageId();
        }
        return filterDate;
    }

    public int compare(MyLibraryItem a, MyLibraryItem b) {

        Long sentA = a.getSentTime();
        Long sentB = b.getSentTime();
        int comparatorValue = sentB.compareTo(sentA);
        // The message id breaks a sent-time tie only when the times are non-zero. Two zero times go
        // straight to the date step.
        if (comparatorValue == 0 && (sentA != 0L || sentB != 0L)) {
            comparatorValue = b.getMessageId().compareTo(a.getMessageId());
        }

        if (comparatorValue == 0) {
            Date nameA = a.getIssueDate();
            Long dateA = getSortDate(a);
            Date nameB = b.getIssueDate();
            Long dateB = getSortDate(b);
            comparatorValue = dateB.compareTo(dateA);
            // Issue dates decide last, and only when both are present. A null on either side
            // leaves the pair equal.
            if (comparatorValue == 0 && nameB != null && nameA != null) {
                comparatorValue = nameB.compareTo(nameA);
            }
        }
        return comparatorValue;
    }

}
