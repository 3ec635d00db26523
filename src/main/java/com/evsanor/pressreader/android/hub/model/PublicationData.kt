/*
 * Immutable hub state for a publication list: a single-title flag, a thumbnail URL, a filter and
 * newspaper lists. Only displayedNewspapers exposes the lists.
 */
package com.evsanor.pressreader.android.hub.model

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.createAllFilter
import com.evsanor.pressreader.android.publications.model.HubItem

data class PublicationData (
    val isSingleTitle: Boolean = false,
    val thumbnailUrl: String? = null,
    val filter: NewspaperFilter = createAllFilter(),
    private val newspapers: List<HubItem.Newspaper> = emptyList(),
    private val issues: List<HubItem.Newspaper> = emptyList(),
    private val latestIssues: HashMap<String, List<HubItem.Newspaper>?> = hashMapOf()
) {
    /**
     * Returns issues when there are any, otherwise newspapers; with two newspapers and one issue,
     * the result is just that one issue.
     */
    val displayedNewspapers: List<HubItem.Newspaper>
       get() = if (issues.isEmpty()) newspapers else issues

    companion object {
        private val DEFAULT = PublicationData()
    }
}
