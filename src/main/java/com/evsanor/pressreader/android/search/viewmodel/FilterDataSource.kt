/*
 * Declares a source of search filter options that, on top of PublicationsModel, exposes filterData
 * as LiveData, so observers receive each new FilterData bundle.
 */
package com.evsanor.pressreader.android.search.viewmodel

import androidx.lifecycle.LiveData

import com.evsanor.pressreader.android.core.catalog.Category
import com.evsanor.pressreader.android.core.catalog.CountryInfo
import com.evsanor.pressreader.android.core.catalog.LanguageInfo
import com.evsanor.pressreader.android.localstore.BannerItem
import com.evsanor.pressreader.android.publications.model.RegionsInfo

interface FilterDataSource : PublicationsModel {

    val filterData: LiveData<FilterData>

    /**
     * Categories, countries and languages are always non-null lists, while regions and
     * topLevelFilters may be null.
     */
    data class FilterData(val categories: List<Category>,
                          val countries: List<CountryInfo>,
                          val languages: List<LanguageInfo>,
                          val regions: RegionsInfo?,
                          val topLevelFilters: List<BannerItem>?)
}
