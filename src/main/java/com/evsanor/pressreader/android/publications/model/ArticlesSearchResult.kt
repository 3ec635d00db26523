package com.evsanor.pressreader.android.publications.model

import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem

/**
 * The articles found so far for query; the items from startOffset on came with the last page.
 */
data class ArticlesSearchResult(val items: List<ListItem>?, val startOffset: Int, val query: String)
