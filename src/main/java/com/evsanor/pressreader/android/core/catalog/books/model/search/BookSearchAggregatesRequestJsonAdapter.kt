/*
 * Converts BookSearchAggregatesRequest to and from a JSON object with the keys "language" and
 * "category", passing each value to the adapter Moshi supplies for its type. While reading, each
 * key found fills a local and clears one bit of a mask. The mask then decides between the plain
 * constructor and Kotlin's synthetic default constructor, which is found by reflection and cached.
 * Writing emits both keys in a fixed order.
 */
package com.evsanor.pressreader.android.core.catalog.books.model.search

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BookSearchAggregatesRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BookSearchAggregatesRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("language", "category")

    private val languageAdapter: JsonAdapter<BookSearchAggregatesLanguage> =
        moshi.adapter(BookSearchAggregatesLanguage::class.java, emptySet(), "language")
    private val categoryAdapter: JsonAdapter<BookSearchAggregatesCategory> =
        moshi.adapter(BookSearchAggregatesCategory::class.java, emptySet(), "category")

    @Volatile
    private var constructorRef: Constructor<BookSearchAggregatesRequest>? = null

    override fun fromJson(reader: JsonReader): BookSearchAggregatesRequest {
        var language: BookSearchAggregatesLanguage? = null
        var category: BookSearchAggregatesCategory? = null
        // All bits start set: bit 0 stands for language and bit 1 for category, and a cleared bit
        // means the key was seen. A key given as JSON null still clears its bit, so null is passed
        // rather than the default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    language = languageAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    category = categoryAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    // selectName returns -1 without consuming the name, so the name must be
                    // skipped before its value.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Both bits cleared gives 0xfffffffc. If only language was read, the mask is 0xfffffffe:
        // bit 1 stays set, so the synthetic constructor gives category its default.
        return if (mask0 == 0xfffffffc.toInt()) {
            BookSearchAggregatesRequest(
                language = language,
                category = category
            )
        } else {
            // A property was missing, so the synthetic constructor applies its default value
            val localConstructor: Constructor<BookSearchAggregatesRequest> =
                this.constructorRef ?: BookSearchAggregatesRequest::class.java.getDeclaredConstructor(
                    BookSearchAggregatesLanguage::class.java,
                    BookSearchAggregatesCategory::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
            // The trailing null fills the marker parameter, which is only there to tell this
            // constructor apart from others.
            localConstructor.newInstance(
                language,
                category,
                mask0,
                null
            )
        }
    }


    override fun toJson(writer: JsonWriter, value_: BookSearchAggregatesRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("language")
        languageAdapter.toJson(writer, value_.language)
        writer.name("category")
        categoryAdapter.toJson(writer, value_.category)
        writer.endObject()
    }

    /**
     * Capacity 49 is 21 characters for "GeneratedJsonAdapter(", 27 for the class name and 1 for
     * the closing parenthesis.
     */
    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter(").append("BookSearchAggregatesRequest").append(')')
    }
}
