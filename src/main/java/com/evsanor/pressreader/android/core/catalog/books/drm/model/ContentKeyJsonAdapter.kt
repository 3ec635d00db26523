/*
 * Converts ContentKey to and from a JSON object through Moshi. fromJson walks the object's
 * members, matches each name against a prebuilt options list and hands the value to a String
 * adapter taken from Moshi once, at construction. toJson writes the single member back the same
 * way.
 */
package com.evsanor.pressreader.android.core.catalog.books.drm.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ContentKeyJsonAdapter(moshi: Moshi) : JsonAdapter<ContentKey>() {
    /**
     * Each name's index here is the number selectName returns, so 0 means "encrypted_value" and
     * the when below depends on this order.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("encrypted_value")

    private val encryptedValueAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet<Annotation>(), "encryptedValue")

    override fun fromJson(reader: JsonReader): ContentKey {
        var encryptedValue: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    encryptedValue = encryptedValueAdapter.fromJson(reader)
                    // An explicit JSON null is rejected here. A member that is missing altogether
                    // is caught only after the loop.
                    if (encryptedValue == null) {
                        throw Util.unexpectedNull(
                            "encryptedValue", "encrypted_value",
                            reader
                        )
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
        // If the member never appeared, encryptedValue is still null, so missingProperty's
        // exception is thrown instead of building the object.
        return ContentKey(
            encryptedValue
                ?: throw Util.missingProperty("encryptedValue", "encrypted_value", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ContentKey?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("encrypted_value")
        encryptedValueAdapter.toJson(writer, value.encryptedValue)
        writer.endObject()
    }

    override fun toString(): String {
        // 32 is the exact length of "GeneratedJsonAdapter(ContentKey)".
        val result = StringBuilder(32)
        result.append("GeneratedJsonAdapter(").append("ContentKey").append(')')
        return result.toString()
    }
}
