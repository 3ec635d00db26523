/*
 * Converts BookSearchAggregatesLanguage to and from JSON. include is an optional list of strings,
 * and sort and expand are required. fromJson accepts the keys in any order and skips unknown ones.
 * A missing or null include becomes null, while a missing or null sort or expand throws. toJson
 * writes include, sort and expand in that order.
 */
package com.evsanor.pressreader.android.core.catalog.books.model.search

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class BookSearchAggregatesLanguageJsonAdapter(moshi: Moshi) :
    JsonAdapter<BookSearchAggregatesLanguage>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("include", "sort", "expand")

    /**
     * Built from a parameterized List<String> type so that Moshi supplies a collection adapter;
     * its type parameter is nullable to match the field.
     */
    private val includeAdapter: JsonAdapter<List<String>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(), "include"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "sort")

    private val expandAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "expand")

    /**
     * The capacity of 50 is 21 for the prefix, 28 for the type name and 1 for the parenthesis.
     */
    override fun toString(): String = buildString(50) {
        append("GeneratedJsonAdapter(").append("BookSearchAggregatesLanguage")
            .append(')')
    }

    override fun fromJson(reader: JsonReader): BookSearchAggregatesLanguage {
        var include: List<String>? = null
        var sort: String? = null
        var expand: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // include has no null check, so both JSON null and an absent key leave it null.
                0 -> include = includeAdapter.fromJson(reader)
                1 -> sort = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "sort",
                    "sort",
                    reader
                )
                // A boolean key that is present but null is rejected, just as sort is.
                2 -> expand = expandAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "expand",
                    "expand",
                    reader
                )
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // include is passed through as it stands, and only sort and expand must have been seen.
        return BookSearchAggregatesLanguage(
            include,
            sort ?: throw Util.missingProperty("sort", "sort", reader),
            expand ?: throw Util.missingProperty("expand", "expand", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: BookSearchAggregatesLanguage?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("include")
        // A null include is still handed to the list adapter after its name has been written.
        includeAdapter.toJson(writer, value_.include)
        writer.name("sort")
        stringAdapter.toJson(writer, value_.sort)
        writer.name("expand")
        expandAdapter.toJson(writer, value_.expand)
        writer.endObject()
    }
}
