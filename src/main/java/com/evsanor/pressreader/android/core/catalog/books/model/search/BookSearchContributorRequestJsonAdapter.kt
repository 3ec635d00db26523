/*
 * Converts BookSearchContributorRequest to and from JSON with the required keys "id" and "role".
 * It needs no mask or reflective constructor, because both properties have no default. Values are
 * read into nullable locals, and the object is built only after the closing brace, so key order
 * does not matter. A JSON null fails at once while reading, and an absent key fails after
 * endObject.
 */
package com.evsanor.pressreader.android.core.catalog.books.model.search

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class BookSearchContributorRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BookSearchContributorRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "role")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "id")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "role")

    override fun fromJson(reader: JsonReader): BookSearchContributorRequest {
        var id: Int? = null
        var role: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit null raises unexpectedNull, naming both the property and the
                    // JSON key, together with the reader's path.
                    id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    role = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("role", "role", reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appeared leaves its local null, and missingProperty reports it; if id
        // is absent, role is not checked.
        return BookSearchContributorRequest(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            role = role ?: throw Util.missingProperty("role", "role", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: BookSearchContributorRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("role")
        stringAdapter.toJson(writer, value_.role)
        writer.endObject()
    }

    /**
     * Capacity 50 is 21 for the prefix, 28 for the class name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(50) {
        append("GeneratedJsonAdapter(").append("BookSearchContributorRequest").append(')')
    }
}
