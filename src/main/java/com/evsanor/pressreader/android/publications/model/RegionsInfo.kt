package com.evsanor.pressreader.android.publications.model

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter

/**
 * The regions of a country (or of a region) offered as filters, under the title of what they
 * divide.
 */
data class RegionsInfo(val title: String, val regions: List<Region>)

/**
 * A region filter: its title, the number of publications and the filter that selects them.
 */
data class Region(val title: String, val itemsCount: Int, val filter: NewspaperFilter)
