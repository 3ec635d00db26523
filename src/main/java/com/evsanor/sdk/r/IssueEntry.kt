package com.evsanor.sdk.r

/**
 * Cached state of one issue, keyed by cid and date in EventCacheInvalidator, which invalidates
 * every entry when the catalog or a download changes.
 */
interface IssueEntry {
    fun invalidate()
}
