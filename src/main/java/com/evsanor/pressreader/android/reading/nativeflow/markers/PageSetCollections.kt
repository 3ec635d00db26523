/*
 * Pairs an issue, held as pageSet, with a set of collection ids.
 */
package com.evsanor.pressreader.android.reading.nativeflow.markers

import com.evsanor.pressreader.android.reading.nativeflow.model.Issue

class PageSetCollections(val pageSet: Issue, val collectionIds: Set<String>)
