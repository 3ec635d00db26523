/*
 * Parses and writes a paged list of books as a JSON object with "items", "meta" and
 * "continuationToken", using one Moshi adapter per value that is fetched once at construction.
 * fromJson records in a bitmask which keys appeared and then uses either the plain constructor or
 * a default-argument constructor found by reflection and cached in a shared field. toJson writes
 * all three names in a fixed order.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BookPagedResultJsonAdapter(moshi: Moshi) : JsonAdapter<BookPagedResult>() {
    /**
     * Option indexes 0, 1 and 2 match the branches in fromJson, and each branch clears mask bit 1,
     * 2 or 4.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("items", "meta", "continuationToken")
    private val itemsAdapter: JsonAdapter<List<Book>> = moshi.adapter(
        Types.newParameterizedType(MutableList::class.java, Book::class.java), emptySet(), "items"
    )
    private val metaAdapter: JsonAdapter<PagedResultMetadata> = moshi.adapter(PagedResultMetadata::class.java, emptySet(), "meta")
    private val continuationTokenAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "continuationToken")

    /**
     * Volatile so that a constructor found by one thread is seen by others; two threads racing
     * here may both look it up, and the later write replaces an equal value.
     */
    @Volatile
    private var constructorCache: Constructor<BookPagedResult>? = null

    override fun fromJson(reader: JsonReader): BookPagedResult {
        // Every bit starts set, and each key that is seen clears its bit, so a bit left set marks
        // a parameter that takes its default.
        var mask0 = -1
        var items: List<Book>? = null
        var meta: PagedResultMetadata? = null
        var continuationToken: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    items = itemsAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                -1 -> {
                    // An unknown key has its name and its value skipped together, so the reader
                    // stops at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                1 -> {
                    meta = metaAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    continuationToken = continuationTokenAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
            }
        }
        reader.endObject()
        // -8 is -1 with bits 1, 2 and 4 cleared, meaning all three keys were present; an explicit
        // JSON null also clears its bit, so null is passed rather than a default.
        return if (mask0 == -8) {
            BookPagedResult(items, meta, continuationToken)
        } else {
            // The Kotlin default-argument constructor takes the three values plus an int mask and
            // a marker; for example, if only "items" is present the mask is -2, so meta and
            // continuationToken use their defaults.
            val constructor = this.constructorCache
                ?: BookPagedResult::class.java.getDeclaredConstructor(
                    List::class.java,
                    PagedResultMetadata::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also {
                    this.constructorCache = it
                }

            // The trailing null fills the marker parameter.
            constructor.newInstance(items, meta, continuationToken, mask0, null)
        }
    }

    /**
     * A null value throws; wrap the adapter with nullSafe to accept null.
     */
    override fun toJson(writer: JsonWriter, value_: BookPagedResult?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("items")
        itemsAdapter.toJson(writer, value_.items)
        writer.name("meta")
        metaAdapter.toJson(writer, value_.meta)
        writer.name("continuationToken")
        continuationTokenAdapter.toJson(writer, value_.continuationToken)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity of 37 is 21 + 15 + 1, the lengths of the three appended parts.
        return buildString(37) {
            append("GeneratedJsonAdapter(")
            append("BookPagedResult")
            append(')')
        }
    }
}
