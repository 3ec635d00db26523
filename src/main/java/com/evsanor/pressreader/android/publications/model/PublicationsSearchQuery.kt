/*
 * Pairs a search text with the repository sort order it runs in.
 */
package com.evsanor.pressreader.android.publications.model

import com.evsanor.pressreader.android.core.catalog2.PublicationRepository.SortOrder

data class PublicationsSearchQuery(val text: String, val sorting: SortOrder)
