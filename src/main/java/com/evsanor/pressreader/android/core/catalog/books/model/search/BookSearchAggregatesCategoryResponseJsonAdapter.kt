/*
 * Converts BookSearchAggregatesCategoryResponse to and from JSON with Moshi, using an object with
 * the keys id, count and data. fromJson collects each known key into a nullable local, skips
 * unknown keys, and builds the response only after the object closes, so an absent or null value
 * for any of the three fails. toJson writes the same three keys in a fixed order and hands the
 * nested data to an adapter taken from the Moshi instance passed in.
 */
package com.evsanor.pressreader.android.core.catalog.books.model.search

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class BookSearchAggregatesCategoryResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<BookSearchAggregatesCategoryResponse>() {
    /**
     * Index order here matches the when branches in fromJson: id is 0, count 1 and data 2.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "count", "data")

    /**
     * This single Int adapter decodes and encodes both id and count.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

    private val dataAdapter: JsonAdapter<BookSearchAggregatesCategoryDataResponse> =
        moshi.adapter(BookSearchAggregatesCategoryDataResponse::class.java, emptySet(), "data")

    /**
     * The capacity of 58 is the exact result length: 21 characters of the prefix, 36 of the type
     * name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(58) {
        append("GeneratedJsonAdapter(").append("BookSearchAggregatesCategoryResponse")
            .append(')')
    }

    override fun fromJson(reader: JsonReader): BookSearchAggregatesCategoryResponse {
        var id: Int? = null
        var count: Int? = null
        var data: BookSearchAggregatesCategoryDataResponse? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null fails at once instead of counting as absent. If a key
                // repeats, the last value wins.
                0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "id",
                    "id",
                    reader
                )
                1 -> count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "count",
                    "count",
                    reader
                )
                // The error reports the property as data_ and the JSON key as data.
                2 -> data = dataAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "data_",
                    "data",
                    reader
                )
                -1 -> {
                    // Both calls are needed so that an unknown key and its whole value, nested or
                    // not, are consumed before the next name.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Keys never seen remain null, and each one raises a missing-property error here.
        return BookSearchAggregatesCategoryResponse(
            id ?: throw Util.missingProperty("id", "id", reader),
            count ?: throw Util.missingProperty("count", "count", reader),
            data ?: throw Util.missingProperty("data_", "data", reader)
        )
    }

    override fun toJson(writer: JsonWriter,
                        value_: BookSearchAggregatesCategoryResponse?) {
        // Nulls are never written. Callers that need them wrap this adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("count")
        intAdapter.toJson(writer, value_.count)
        writer.name("data")
        dataAdapter.toJson(writer, value_.data)
        writer.endObject()
    }
}
