/*
 * Converts BookSearchAggregatesCategory to and from JSON with Moshi. fromJson reads the keys into
 * locals, requiring sort and expand, allowing include to be null and recording in a mask whether
 * parentId appeared. It then either calls the constructor directly or uses the cached reflective
 * defaults constructor. toJson always emits all four keys in option order.
 */
package com.evsanor.pressreader.android.core.catalog.books.model.search

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BookSearchAggregatesCategoryJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BookSearchAggregatesCategory>() {
    /**
     * Indices: include is 0, sort is 1, expand is 2 and parentId is 3. The match on selectName in
     * fromJson depends on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("include", "sort", "expand",
        "parentId")

    private val listOfIntegerAdapter: JsonAdapter<List<Int>> = moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType), emptySet(), "include")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "sort")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "expand")

    /**
     * Uses the boxed Int type so that a JSON null can be read as a Kotlin null for parentId.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "parentId")

    @Volatile
    private var constructorRef: Constructor<BookSearchAggregatesCategory>? = null

    override fun fromJson(reader: JsonReader): BookSearchAggregatesCategory {
        var include: List<Int>? = null
        // All bits are set at first. Bit 3 (0x8) marks parentId, the only parameter with a
        // default. include is nullable but has no default, so it has no mask bit.
        var mask0 = -1
        var sort: String? = null
        var expand: Boolean? = null
        var parentId: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null or an absent key both leave include as null, and both paths
                    // accept that.
                    include = listOfIntegerAdapter.fromJson(reader)
                }
                1 -> {
                    sort = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sort",
                        "sort", reader)
                }
                2 -> {
                    // A JSON null for sort or expand throws here. The key being absent throws only
                    // after the loop, through missingProperty.
                    expand = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expand",
                        "expand", reader)
                }
                3 -> {
                    parentId = nullableIntAdapter.fromJson(reader)
                    // Example: -1 and 0xfffffff7 gives 0xfffffff7. A present key with a null value
                    // still clears the bit and reaches the direct constructor with null, which is
                    // the same outcome as the default.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // Falls to the reflective branch only when the parentId key never appeared and the mask is
        // still -1.
        if (mask0 == 0xfffffff7.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return BookSearchAggregatesCategory(
                include = include,
                sort = sort ?: throw Util.missingProperty("sort", "sort", reader),
                expand = expand ?: throw Util.missingProperty("expand", "expand", reader),
                parentId = parentId
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<BookSearchAggregatesCategory> =
                this.constructorRef ?:
                 BookSearchAggregatesCategory::class.java.getDeclaredConstructor(
                    List::class.java, String::class.java, Boolean::class.javaPrimitiveType,
                    Int::class.javaObjectType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    // The signature mirrors the constructor: List, String, primitive boolean,
                    // boxed Int, the int mask, then the marker class.
                    this.constructorRef = it
                }
            return localConstructor.newInstance(
                include,
                sort ?: throw Util.missingProperty("sort", "sort", reader),
                expand ?: throw Util.missingProperty("expand", "expand", reader),
                parentId,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: BookSearchAggregatesCategory?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("include")
        listOfIntegerAdapter.toJson(writer, value_.include)
        writer.name("sort")
        stringAdapter.toJson(writer, value_.sort)
        writer.name("expand")
        booleanAdapter.toJson(writer, value_.expand)
        writer.name("parentId")
        // Writes the parentId name even when the value is null, so the output always has the same
        // four keys.
        nullableIntAdapter.toJson(writer, value_.parentId)
        writer.endObject()
    }

    /**
     * The capacity of 50 matches the result's length: 21, plus 28 for the class name, plus 1.
     */
    override fun toString(): String = buildString(50) {
        append("GeneratedJsonAdapter(").append("BookSearchAggregatesCategory").append(')')
    }
}
