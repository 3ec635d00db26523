/*
 * Converts BookSearchAggregatesLanguageResponse to and from JSON, using an object with the keys
 * id, count and data. Unlike the category response, id is a string, so three separate adapters
 * handle string, int and the nested language data. fromJson collects each key into a nullable
 * local, skips unknown keys, and requires all three once the object ends. toJson writes them in a
 * fixed order and refuses a null value.
 */
package com.evsanor.pressreader.android.core.catalog.books.model.search

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class BookSearchAggregatesLanguageResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<BookSearchAggregatesLanguageResponse>() {
    /**
     * Positions 0, 1 and 2 map to the when branches for id, count and data.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "count", "data")

    /**
     * Used only for id.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    /**
     * Used only for count.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "count")

    private val dataAdapter: JsonAdapter<BookSearchAggregatesLanguageDataResponse> =
        moshi.adapter(BookSearchAggregatesLanguageDataResponse::class.java, emptySet(), "data")

    /**
     * The capacity of 58 is 21 for the prefix, 36 for the type name and 1 for the parenthesis.
     */
    override fun toString(): String = buildString(58) {
        append("GeneratedJsonAdapter(").append("BookSearchAggregatesLanguageResponse")
            .append(')')
    }

    override fun fromJson(reader: JsonReader): BookSearchAggregatesLanguageResponse {
        var id: String? = null
        var count: Int? = null
        var data: BookSearchAggregatesLanguageDataResponse? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null id fails here, while an absent id fails later as a missing
                // property.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "id",
                    "id",
                    reader
                )
                1 -> count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "count",
                    "count",
                    reader
                )
                // Nested data is decoded by the language data adapter; the error uses data_ as the
                // property name.
                2 -> data = dataAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "data_",
                    "data",
                    reader
                )
                -1 -> {
                    // Unknown keys are consumed as a name plus a full value so that parsing
                    // continues at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Each value that is still null means its key never appeared, and a missing-property error
        // is thrown.
        return BookSearchAggregatesLanguageResponse(
            id ?: throw Util.missingProperty("id", "id", reader),
            count ?: throw Util.missingProperty("count", "count", reader),
            data ?: throw Util.missingProperty("data_", "data", reader)
        )
    }

    override fun toJson(writer: JsonWriter,
                        value_: BookSearchAggregatesLanguageResponse?) {
        // A null value throws. Use nullSafe() to allow writing null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("count")
        intAdapter.toJson(writer, value_.count)
        writer.name("data")
        dataAdapter.toJson(writer, value_.data)
        writer.endObject()
    }
}
