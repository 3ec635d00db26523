package com.evsanor.pressreader.android.core;

import java.util.Date;

/**
 * Read-only view of an issue: free flag, title, issue date and cid.
 */
public interface IssueInfo {
    boolean isFree();

    String getTitle();

    Date getIssueDate();

    String getCid();
}
