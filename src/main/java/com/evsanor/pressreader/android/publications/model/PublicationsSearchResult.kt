package com.evsanor.pressreader.android.publications.model

import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.catalog.Category
import com.evsanor.pressreader.android.core.catalog.CountryInfo
import com.evsanor.pressreader.android.core.catalog.LanguageInfo
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication

/**
 * The publications matching a filter, with the countries, categories and languages (and regions,
 * custom categories) they can be narrowed by.
 */
data class PublicationsSearchResult(
    val filter: NewspaperFilter,
    val newspapers: Resource<List<Publication>>,
    val countries: List<CountryInfo>,
    val categories: List<Category>,
    val languages: List<LanguageInfo>,
    val regions: RegionsInfo?,
    val customCategories: List<Category>?
)
