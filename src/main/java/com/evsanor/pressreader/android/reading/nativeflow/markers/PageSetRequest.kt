/*
 * Wraps a single issue in a private pageSet property.
 */
package com.evsanor.pressreader.android.reading.nativeflow.markers

import com.evsanor.pressreader.android.reading.nativeflow.model.Issue

class PageSetRequest(private val pageSet: Issue)
