/*
 * Reads and writes BookSearchAggregatesResponse as a JSON object whose "category" and "language"
 * keys each hold a list, decoded by list adapters built with Types.newParameterizedType. Each key
 * that is read clears its bit in a mask. A fully cleared pair of bits calls the normal
 * constructor; otherwise the cached synthetic constructor lets missing lists fall back to their
 * null defaults. Unknown keys are skipped, and if a key repeats, its last value wins.
 */
package com.evsanor.pressreader.android.core.catalog.books.model.search

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BookSearchAggregatesResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BookSearchAggregatesResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("category", "language")

    /**
     * The parameterized type keeps the element type, so each list entry is decoded as
     * BookSearchAggregatesCategoryResponse rather than a raw map.
     */
    private val categoriesAdapter: JsonAdapter<List<BookSearchAggregatesCategoryResponse>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, BookSearchAggregatesCategoryResponse::class.java), emptySet(), "category")
    private val languagesAdapter: JsonAdapter<List<BookSearchAggregatesLanguageResponse>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, BookSearchAggregatesLanguageResponse::class.java), emptySet(), "language")

    @Volatile
    private var constructorRef: Constructor<BookSearchAggregatesResponse>? = null

    override fun fromJson(reader: JsonReader): BookSearchAggregatesResponse {
        var categories: List<BookSearchAggregatesCategoryResponse>? = null
        var languages: List<BookSearchAggregatesLanguageResponse>? = null
        // Bit 0 is cleared when category is read and bit 1 when language is read; a set bit marks
        // a key the JSON lacked.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    categories = categoriesAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    languages = languagesAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    // Unrecognised keys and their values, including nested objects or arrays, are
                    // consumed whole so the loop stays at the next name.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: JSON with only "language" leaves the mask at 0xfffffffe. That differs from
        // 0xfffffffc, so the reflective path runs and category becomes null.
        return if (mask0 == 0xfffffffc.toInt()) {
            BookSearchAggregatesResponse(
                category = categories,
                language = languages
            )
        } else {
            // A property was missing, so the synthetic constructor applies its default value
            val localConstructor: Constructor<BookSearchAggregatesResponse> =
                this.constructorRef ?: BookSearchAggregatesResponse::class.java.getDeclaredConstructor(
                    List::class.java,
                    List::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // Both raw List parameters match the erased types of the two properties, which is why
            // List::class.java is used twice in the lookup.
            localConstructor.newInstance(
                categories,
                languages,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: BookSearchAggregatesResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("category")
        categoriesAdapter.toJson(writer, value_.category)
        writer.name("language")
        languagesAdapter.toJson(writer, value_.language)
        writer.endObject()
    }

    /**
     * Capacity 50 is 21 characters for the prefix, 28 for the class name and 1 for the
     * parenthesis.
     */
    override fun toString(): String = buildString(50) {
        append("GeneratedJsonAdapter(").append("BookSearchAggregatesResponse").append(')')
    }
}
