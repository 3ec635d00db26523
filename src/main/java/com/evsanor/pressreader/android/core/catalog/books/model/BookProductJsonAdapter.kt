/*
 * Reads and writes a BookProduct as a JSON object with "id" and "name", using one string adapter
 * for both. Both keys are required: an explicit null fails at once while reading, while an absent
 * key fails only after the whole object has been read.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class BookProductJsonAdapter(moshi: Moshi) : JsonAdapter<BookProduct>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name")
    /**
     * A single adapter serves both properties, even though it is requested under the name "id".
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    override fun fromJson(reader: JsonReader): BookProduct {
        var id: String? = null
        var name: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // The adapter must return a non-null value, and a repeated key overwrites the
                    // earlier value.
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                1 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                }
            }
        }
        reader.endObject()

        // A missing key throws here, after endObject, and the error names the property and its
        // JSON key.
        return BookProduct(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: BookProduct?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.endObject()
    }

    override fun toString(): String {
        // 33 is 21 + 11 + 1, the lengths of the appended parts.
        return buildString(33) {
            append("GeneratedJsonAdapter(")
            append("BookProduct")
            append(')')
        }
    }
}
