/*
 * A catalog publication exposed through IssueInfo whose identity is its cid alone. equals and
 * hashCode ignore publicationId, title, slug, issueDate and isFree. As a result, two entries with
 * the same cid but different latest issue dates are equal and collapse in sets.
 */
package com.evsanor.pressreader.android.core.models

import com.evsanor.pressreader.android.core.IssueInfo
import java.util.Date

class Publication(val publicationId: Int?,
                  override val title: String,
                  override val cid: String,
                  val slug: String?,
                  override val issueDate: Date?,
                  override val isFree: Boolean) : IssueInfo {

    override fun equals(other: Any?): Boolean {
        return other != null && other is Publication && this.cid == other.cid
    }

    override fun hashCode(): Int {
        return this.cid.hashCode()
    }

    override fun toString(): String {
        return "Publication(id=$publicationId, title=$title, cid=$cid, slug=$slug, issueDate=$issueDate, isFree=$isFree)"
    }
}
