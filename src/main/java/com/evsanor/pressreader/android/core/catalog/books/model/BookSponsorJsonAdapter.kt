/*
 * Reads and writes BookSponsor as a JSON object with the required string keys id and name, through
 * Moshi. fromJson accepts the keys in any order, skips unknown ones, and fails on a null or
 * missing value for either key. toJson writes both keys and rejects a null sponsor.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class BookSponsorJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BookSponsor>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
            "id",
            "name")

    /**
     * One String adapter serves both keys; the non-null rule comes from the explicit checks in
     * fromJson, not from the adapter.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "id")

    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("BookSponsor").append(')')
    }

    override fun fromJson(reader: JsonReader): BookSponsor {
        var id: String? = null
        var name: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = stringAdapter.fromJson(reader)
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                }
                1 -> {
                    name = stringAdapter.fromJson(reader)
                    if (name == null) {
                        throw Util.unexpectedNull("name", "name", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // The checks inside the loop report JSON nulls where they occur, while the elvis throws
        // below catch keys that never appeared; for example, {"id":"7"} fails on name.
        reader.endObject()
        return BookSponsor(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: BookSponsor?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.endObject()
    }
}
