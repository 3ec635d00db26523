/*
 * Wraps a single issue, exposed as pageSet.
 */
package com.evsanor.pressreader.android.reading.nativeflow.markers

import com.evsanor.pressreader.android.reading.nativeflow.model.Issue

class PageSetHolder(val pageSet: Issue)
