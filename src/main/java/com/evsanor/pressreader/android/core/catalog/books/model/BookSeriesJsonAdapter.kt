/*
 * Converts BookSeries to and from JSON objects with id, title, subtitle and number keys through
 * Moshi. fromJson accepts the keys in any order and skips unknown ones. It records in a bitmask
 * which optional keys appeared, then builds the object through the plain constructor when all
 * appeared, or otherwise through a synthetic defaults constructor found by reflection and cached
 * in a volatile field. toJson writes the four keys in a fixed order.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BookSeriesJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BookSeries>() {
    /**
     * selectName returns the index of a matched key in this list, 0 to 3, which the when in
     * fromJson branches on; -1 means the key is unknown.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "id",
            "title",
            "subtitle",
            "number")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "id")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "title")

    @Volatile
    private var constructorRef: Constructor<BookSeries>? = null

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("BookSeries").append(')')
    }

    override fun fromJson(reader: JsonReader): BookSeries {
        var id: Int? = null
        var title: String? = null
        var subtitle: String? = null
        var number: String? = null
        // Every bit starts set. Bits 1 to 3 are cleared when title, subtitle or number appears,
        // even with an explicit null, so a JSON null gives null rather than the default. Bit 0,
        // for id, is never cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = intAdapter.fromJson(reader)
                    if (id == null) {
                        // An explicit null id fails here; an absent id fails later, through
                        // missingProperty, when the object is built.
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                }
                1 -> {
                    title = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                2 -> {
                    subtitle = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    number = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFF7.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFF1 means bits 1 to 3 were all cleared. Example: JSON with only id and title
        // leaves 0xFFFFFFFD, so the reflective path runs with bits 2 and 3 set, telling the
        // synthetic constructor to use defaults for subtitle and number.
        return if (mask0 == 0xFFFFFFF1.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            BookSeries(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                title = title,
                subtitle = subtitle,
                number = number
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<BookSeries> = this.constructorRef ?:
                BookSeries::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                    String::class.java, String::class.java, String::class.java,
                    Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments follow the synthetic constructor's shape: the four values, then the mask
            // that selects the defaulted parameters, then null for the marker slot.
            localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                title,
                subtitle,
                number,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: BookSeries?) {
        if (value == null) {
            // A null top-level value is rejected; callers that need null support wrap this adapter
            // with nullSafe().
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value.id)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("subtitle")
        stringAdapter.toJson(writer, value.subtitle)
        writer.name("number")
        stringAdapter.toJson(writer, value.number)
        writer.endObject()
    }
}
