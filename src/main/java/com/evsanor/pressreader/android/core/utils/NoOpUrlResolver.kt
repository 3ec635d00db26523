/*
 * Returns the URL unchanged and ignores cid and issueDate.
 */
package com.evsanor.pressreader.android.core.utils

import java.util.Date

class NoOpUrlResolver : UrlResolver {
    override fun format(url: String, cid: String, issueDate: Date) = url
}
