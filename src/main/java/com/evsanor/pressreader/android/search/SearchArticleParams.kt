/*
 * Carries the query, page size and view type for an article search.
 */
package com.evsanor.pressreader.android.search

data class SearchArticleParams(
    val params: SearchQuery,
    val pageSize: Int,
    val viewType: String
)
