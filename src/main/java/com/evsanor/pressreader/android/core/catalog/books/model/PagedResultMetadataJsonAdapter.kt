/*
 * Converts PagedResultMetadata to and from JSON with the optional keys total and aggregates.
 * fromJson records in a bitmask which keys appeared. It calls the constructor directly when both
 * keys appeared, and otherwise calls the synthetic defaults constructor, which is found by
 * reflection once and cached in a volatile field. toJson writes both keys in a fixed order and
 * rejects a null value.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.evsanor.pressreader.android.core.catalog.books.model.search.BookSearchAggregatesResponse
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PagedResultMetadataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PagedResultMetadata>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "total",
        "aggregates"
    )

    /**
     * javaObjectType requests the boxed Integer adapter, so a JSON null total reads as null
     * instead of failing.
     */
    private val totalAdapter: JsonAdapter<Int?> = moshi.adapter(
        Int::class.javaObjectType, emptySet(),
        "total"
    )

    private val aggregatesAdapter: JsonAdapter<BookSearchAggregatesResponse?> =
        moshi.adapter(
            BookSearchAggregatesResponse::class.java, emptySet(), "aggregates"
        )

    @Volatile
    private var constructorRef: Constructor<PagedResultMetadata>? = null

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("PagedResultMetadata").append(')')
    }

    override fun fromJson(reader: JsonReader): PagedResultMetadata {
        var total: Int? = null
        var aggregates: BookSearchAggregatesResponse? = null
        // Bit 0 tracks total and bit 1 tracks aggregates; a bit still set after the loop means
        // that key was absent.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    total = totalAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    aggregates = aggregatesAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFFC means both bits were cleared. Example: {"total":5} leaves 0xFFFFFFFE, so the
        // reflective path runs and aggregates takes its default.
        return if (mask0 == 0xFFFFFFFC.toInt()) {
            PagedResultMetadata(
                total = total,
                aggregates = aggregates
            )
        } else {
            // The synthetic constructor takes the two values, then the mask as a primitive int,
            // then a marker argument that is passed as null.
            val localConstructor: Constructor<PagedResultMetadata> =
                this.constructorRef
                    ?: PagedResultMetadata::class.java.getDeclaredConstructor(
                        Int::class.javaObjectType,
                        BookSearchAggregatesResponse::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                    ).also { this.constructorRef = it }
            localConstructor.newInstance(
                total,
                aggregates,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: PagedResultMetadata?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("total")
        // A null total or aggregates goes through the nullable adapters, so how it appears in the
        // output follows the writer's null handling.
        totalAdapter.toJson(writer, value.total)
        writer.name("aggregates")
        aggregatesAdapter.toJson(writer, value.aggregates)
        writer.endObject()
    }
}
