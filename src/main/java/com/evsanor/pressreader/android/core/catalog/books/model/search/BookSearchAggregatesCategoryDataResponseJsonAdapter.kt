/*
 * Converts BookSearchAggregatesCategoryDataResponse to and from JSON with Moshi. fromJson walks
 * the object's keys and collects each field in a local variable. It tracks whether "parent"
 * appeared in a bit mask. It then builds the result either through the plain constructor or
 * through a reflectively found defaults constructor, which it caches in constructorRef. toJson
 * writes the four fields in a fixed order. Nested parents are read and written through a recursive
 * adapter of the same type.
 */
package com.evsanor.pressreader.android.core.catalog.books.model.search

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BookSearchAggregatesCategoryDataResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BookSearchAggregatesCategoryDataResponse>() {
    /**
     * The order here fixes the indices that selectName returns: id is 0, slug is 1, name is 2 and
     * parent is 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "slug", "name",
    "parent")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "slug")

    /**
     * Requests the adapter for this same class, so a chain of parents is parsed recursively, one
     * nesting level per call.
     */
    private val parentAdapter: JsonAdapter<BookSearchAggregatesCategoryDataResponse> =
        moshi.adapter(BookSearchAggregatesCategoryDataResponse::class.java, emptySet(), "parent")

    /**
     * Starts unset. The first parse without "parent" looks up the constructor and stores it here,
     * so later calls skip the reflection. Two threads racing may both look it up, and each stores
     * an equivalent constructor.
     */
    @Volatile
    private var constructorRef: Constructor<BookSearchAggregatesCategoryDataResponse>? = null

    override fun fromJson(reader: JsonReader): BookSearchAggregatesCategoryDataResponse {
        var parent: BookSearchAggregatesCategoryDataResponse? = null
        // Every bit starts set, and a set bit means the parameter should take its default. Only
        // bit 3 (0x8), for the fourth parameter "parent", is ever cleared.
        var mask0 = -1
        var id: Int? = null
        var slug: String? = null
        var name: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // An unknown key has its name and its whole value skipped, so extra server
                    // fields do not fail the parse.
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for a required field throws at once. An absent field is caught
                    // only after the loop. A repeated key simply overwrites the earlier value.
                    id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                }
                1 -> {
                    slug = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("slug",
                        "slug", reader)
                }
                2 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "name", reader)
                }
                3 -> {
                    parent = parentAdapter.fromJson(reader)
                    // Clears bit 3 whenever the key is present, even when its value is JSON null.
                    // Example: -1 and 0xfffffff7 gives 0xfffffff7.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // Equality holds only when "parent" was seen. Otherwise the mask is still -1 and the else
        // branch lets the constructor apply parent's default of null.
        if (mask0 == 0xfffffff7.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return BookSearchAggregatesCategoryDataResponse(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                slug = slug ?: throw Util.missingProperty("slug", "slug", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader),
                parent = parent
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<BookSearchAggregatesCategoryDataResponse> =
                this.constructorRef ?:
                 BookSearchAggregatesCategoryDataResponse::class.java.getDeclaredConstructor(
                        Int::class.javaPrimitiveType, String::class.java, String::class.java,
                    BookSearchAggregatesCategoryDataResponse::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it
                }
            // The arguments follow the declared signature: the four fields, the mask, then null in
            // the marker slot. Missing required fields throw before the call.
            return localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                slug ?: throw Util.missingProperty("slug", "slug", reader),
                name ?: throw Util.missingProperty("name", "name", reader),
                parent,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: BookSearchAggregatesCategoryDataResponse?) {
        if (value_ == null) {
            // A null value is rejected rather than written.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("slug")
        stringAdapter.toJson(writer, value_.slug)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("parent")
        // Always writes the "parent" name, even when the value is null, so the output has all four
        // keys in the same order as options.
        parentAdapter.toJson(writer, value_.parent)
        writer.endObject()
    }

    /**
     * The capacity of 62 is exactly the result's length: 21 characters for
     * "GeneratedJsonAdapter(", 40 for the class name and 1 for ")".
     */
    override fun toString(): String = buildString(62) {
        append("GeneratedJsonAdapter(").append("BookSearchAggregatesCategoryDataResponse")
            .append(')')
    }
}
