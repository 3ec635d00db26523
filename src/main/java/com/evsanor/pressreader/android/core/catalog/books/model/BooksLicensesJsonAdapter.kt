/*
 * Converts BooksLicenses to and from a JSON object whose only recognised key, items, holds a list
 * of BookActiveLicense values. The list adapter is built from a parameterized List type so that
 * Moshi can resolve the element adapter. fromJson requires items to be present and non-null and
 * skips every other key.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class BooksLicensesJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BooksLicenses>() {
    private val options: JsonReader.Options = JsonReader.Options.of("items")

    /**
     * Types.newParameterizedType keeps the element type, which a raw List class would lose to
     * erasure.
     */
    private val itemsAdapter: JsonAdapter<List<BookActiveLicense>> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
            BookActiveLicense::class.java), emptySet(), "items")

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("BooksLicenses").append(')')
    }

    override fun fromJson(reader: JsonReader): BooksLicenses {
        var items: List<BookActiveLicense>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An empty array is accepted as an empty list; only a JSON null or a missing
                    // key fails.
                    items = itemsAdapter.fromJson(reader)
                    if (items == null) {
                        throw Util.unexpectedNull("items", "items", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return BooksLicenses(
            items = items ?: throw Util.missingProperty("items", "items", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: BooksLicenses?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("items")
        itemsAdapter.toJson(writer, value.items)
        writer.endObject()
    }
}
