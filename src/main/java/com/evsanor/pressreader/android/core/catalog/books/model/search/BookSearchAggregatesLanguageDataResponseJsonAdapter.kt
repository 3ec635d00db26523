/*
 * Converts BookSearchAggregatesLanguageDataResponse to and from JSON, using an object whose three
 * string keys are alpha2, code and name. fromJson fills nullable locals as the keys arrive in any
 * order and ignores unknown keys. It then requires all three at the end of the object. toJson
 * always writes the three keys in the same order.
 */
package com.evsanor.pressreader.android.core.catalog.books.model.search

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class BookSearchAggregatesLanguageDataResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<BookSearchAggregatesLanguageDataResponse>() {
    /**
     * selectName returns the position of the key in this list, which picks the branch in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("alpha2", "code", "name")

    /**
     * All three fields are strings, so this one adapter serves each of them.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "alpha2")

    /**
     * The capacity of 62 is 21 for the prefix, 40 for the type name and 1 for the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(62) {
        append("GeneratedJsonAdapter(").append("BookSearchAggregatesLanguageDataResponse")
            .append(')')
    }

    override fun fromJson(reader: JsonReader): BookSearchAggregatesLanguageDataResponse {
        var alpha2: String? = null
        var code: String? = null
        var name: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A null value for any of the three keys throws here rather than being stored.
                0 -> alpha2 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "alpha2",
                    "alpha2",
                    reader
                )
                1 -> code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "code",
                    "code",
                    reader
                )
                2 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "name",
                    "name",
                    reader
                )
                -1 -> {
                    // For a key outside the options, its name and then its value are skipped to
                    // keep the reader positioned.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The check runs only after endObject, so a missing key is reported once the whole object
        // has been read.
        return BookSearchAggregatesLanguageDataResponse(
            alpha2 ?: throw Util.missingProperty("alpha2", "alpha2", reader),
            code ?: throw Util.missingProperty("code", "code", reader),
            name ?: throw Util.missingProperty("name", "name", reader)
        )
    }

    override fun toJson(writer: JsonWriter,
                        value_: BookSearchAggregatesLanguageDataResponse?) {
        // Writing a null value is refused. Callers wrap the adapter with nullSafe() when null must
        // be allowed.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("alpha2")
        stringAdapter.toJson(writer, value_.alpha2)
        writer.name("code")
        stringAdapter.toJson(writer, value_.code)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.endObject()
    }
}
