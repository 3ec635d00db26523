/*
 * Search request body written by Gson, which reads the private fields by reflection and uses each
 * @SerializedName as the key.
 */
package com.evsanor.pressreader.android.core.catalog.books.model.search

import com.google.gson.annotations.SerializedName

/**
 * Only size lacks a default and must be passed. Flag defaults to an empty list, while every other
 * filter defaults to null; aggregates optionally nests a BookSearchAggregatesRequest.
 */
data class BookSearchRequestBody(
    @SerializedName("query")
    private val query: String? = null,

    @SerializedName("language")
    private val language: List<String>? = null,

    @SerializedName("category")
    private val category: List<Int>? = null,

    @SerializedName("series")
    private val series: List<Int>? = null,

    @SerializedName("contributor")
    private val contributor: List<BookSearchContributorRequest>? = null,

    @SerializedName("hasCover")
    private val hasCover: Boolean? = null,

    @SerializedName("size")
    private val size: Int,

    @SerializedName("flag")
    private val flag: List<SearchFilter> = emptyList(),

    @SerializedName("groupBy")
    private val groupBy: String? = null,

    @SerializedName("aggregates")
    private val aggregates: BookSearchAggregatesRequest? = null
)
