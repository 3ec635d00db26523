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
     * A null or empty category gives an empty list. Each entry takes id, name and slug from its
     * data and keeps its count.
     */
    fun toBookCategories(): List<BookCategory> {
        if (category.isNullOrEmpty()) {
            return emptyList()
        }

        return category.map {
            BookCategory(
                id = it.data.id,
                name = it.data.name,
                slug = it.data.slug,
                count = it.count
            )
        }
    }

    /**
     * The same rule holds for languages: null or empty gives an empty list. Each entry takes the
     * name and the alpha2 code from its data, and its count as the id.
     */
    fun toBookLanguages(): List<LanguageInfo> {
        if (language.isNullOrEmpty()) {
            return emptyList()
        }

        return language.map {
            LanguageInfo(
                it.data.name,
                it.data.alpha2,
                it.count
            )
        }
    }
}
