package com.evsanor.pressreader.android.publications.model

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter

/**
 * One section of the publications hub: what it shows, which publications it takes and how they
 * are ordered.
 */
data class Section(
    val type: Type,
    val cidFilter: CidFilter = CidFilter.All,
    val sort: Sort = Sort.Popularity
) {
    enum class Type {
        Banners,
        Featured,
        Categories,
        Newspapers,
        Magazines,
        Books
    }

    enum class Sort {
        Popularity,
        Title,
        Date
    }
}

fun Section.Sort.toNewspaperFilterSortType(): NewspaperFilter.SortOrder = when (this) {
    Section.Sort.Popularity -> NewspaperFilter.SortOrder.Rate
    Section.Sort.Title -> NewspaperFilter.SortOrder.Title
    Section.Sort.Date -> NewspaperFilter.SortOrder.Date
}
