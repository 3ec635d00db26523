package com.evsanor.pressreader.android.core

import java.util.Date

/**
 * Read-only view of an issue: free flag, title, issue date and cid.
 */
interface IssueInfo {
    val isFree: Boolean

    val title: String?

    val issueDate: Date?

    val cid: String
}
