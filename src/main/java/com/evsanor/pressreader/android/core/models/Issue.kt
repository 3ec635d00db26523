/*
 * Value type for one issue: two issues are equal only when id, cid and date all match.
 */
package com.evsanor.pressreader.android.core.models

import java.util.Date

class Issue(val id: Int, val cid: String, val date: Date) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Issue) return false
        if (id != other.id) return false
        if (cid != other.cid) return false
        if (date != other.date) return false
        return true
    }

    override fun hashCode(): Int {
        // Combines the three fields with powers of 31, consistent with equals. For example, an id
        // of 1 contributes 961 before the other terms are added.
        return id.hashCode() * 31 * 31 + cid.hashCode() * 31 + date.hashCode()
    }

    override fun toString(): String {
        return "Issue(id=$id, cid=$cid, date=$date)"
    }
}
