package com.evsanor.pressreader.android.core.events;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

/**
 * Posted when an issue could not be opened.
 */
public class IssueErrorEvent {
    private final MyLibraryItem issue;

    public IssueErrorEvent(MyLibraryItem issue) {
        this.issue = issue;
    }

    public MyLibraryItem getIssue() {
        return issue;
    }
}
