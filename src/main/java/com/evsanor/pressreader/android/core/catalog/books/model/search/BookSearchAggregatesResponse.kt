package com.evsanor.pressreader.android.core.catalog.books.model.search

import com.evsanor.pressreader.android.core.catalog.LanguageInfo
import com.evsanor.pressreader.android.core.catalog.books.model.BookCategory
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BookSearchAggregatesResponse(
    val category: List<BookSearchAggregatesCategoryResponse>? = null,

    val language: List<BookSearchAggregatesLanguageResponse>? = null
) {
    /**
     * A null or empty category gives an empty list. Each entry maps data.expand to nameFull,
     * data.include to id and data.sort to genre, and keeps its count.
     */
    fun toBookCategories(): List<BookCategory> {
        if (category.isNullOrEmpty()) {
            return emptyList()
        }

        return category.map {
            BookCategory(
                nameFull = it.data.expand,
                id = it.data.include,
                genre = it.data.sort,
                count = it.count
            )
        }
    }

    /**
     * The same rule holds for languages: null or empty gives an empty list. sort, include and
     * count are copied as they stand.
     */
    fun toBookLanguages(): List<LanguageInfo> {
        if (language.isNullOrEmpty()) {
            return emptyList()
        }

        return language.map {
            LanguageInfo(
                sort = it.data.sort,
                include = it.data.include,
                count = it.count
            )
        }
    }
}
