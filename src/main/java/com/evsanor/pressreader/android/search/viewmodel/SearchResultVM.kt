package com.evsanor.pressreader.android.search.viewmodel

import com.evsanor.pressreader.android.core.catalog.Category
import com.evsanor.pressreader.android.core.catalog.CountryInfo
import com.evsanor.pressreader.android.core.catalog.LanguageInfo
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.books.model.BookCategory
import com.evsanor.pressreader.android.publications.model.HubItemView
import com.evsanor.pressreader.android.publications.model.RegionsInfo

/**
 * Only filter, newspapers and the three lists are required. PublicationsSearchViewModel fills every
 * field except bookCategories and offset, which keep null and 0.
 */
data class SearchResult(
        val filter: NewspaperFilter,
        val newspapers: List<HubItemView<*>>,
        val countries: List<CountryInfo>,
        val categories: List<Category>,
        val languages: List<LanguageInfo>,
        val regions: RegionsInfo? = null,
        val customCategories: List<Category>? = null,
        val bookCategories: List<BookCategory>? = null,
        val offset: Int = 0
)
