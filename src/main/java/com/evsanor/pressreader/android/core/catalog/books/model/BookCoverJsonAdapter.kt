/*
 * Converts JSON objects to BookCover and back with Moshi. Both fields share one nullable String
 * adapter. fromJson clears one mask bit for each field it sees, then picks the plain constructor
 * or a cached reflective one that fills absent fields with their defaults.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BookCoverJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BookCover>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "imageId",
        "contentType"
    )

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "imageId")

    @Volatile
    private var constructorRef: Constructor<BookCover>? = null
    override fun fromJson(reader: JsonReader): BookCover {
        var imageId: String? = null
        var contentType: String? = null
        // Reading imageId clears 0x1 and reading contentType clears 0x2; unknown names change
        // nothing.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    imageId = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    contentType = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
            }
        }
        reader.endObject()
        // -4 is every bit set except 0x1 and 0x2, so both fields appeared. With only imageId the
        // mask is -2, and the reflective constructor applies the default for contentType.
        if (mask0 == -4) {
            return BookCover(
                imageId = imageId,
                contentType = contentType
            )
        } else {
            // The lookup matches the two String parameters, the Int mask and the marker type, and
            // the result is cached in constructorRef for later calls.
            val localConstructor: Constructor<BookCover> = this.constructorRef ?:
                    BookCover::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            return localConstructor.newInstance(
                imageId,
                contentType,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: BookCover?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("imageId")
        stringAdapter.toJson(writer, value_.imageId)
        writer.name("contentType")
        stringAdapter.toJson(writer, value_.contentType)
        writer.endObject()
    }

    /**
     * 31 is the length of "GeneratedJsonAdapter(BookCover)".
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("BookCover").append(')')
    }
}
