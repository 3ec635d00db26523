/*
 * Converts Encryption to and from a JSON object. fromJson reads each of the two members through
 * the ContentKey and UserKey adapters, which are fetched from Moshi at construction. It builds the
 * object only once the whole JSON object has been read. toJson writes both members in a fixed
 * order.
 */
package com.evsanor.pressreader.android.core.catalog.books.drm.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class EncryptionJsonAdapter(moshi: Moshi) : JsonAdapter<Encryption>() {

    /**
     * selectName returns 0 for "content_key" and 1 for "user_key"; any other name gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("content_key", "user_key")

    private val contentKeyAdapter: JsonAdapter<ContentKey> =
        moshi.adapter(ContentKey::class.java, emptySet<Annotation>(), "contentKey")

    private val userKeyAdapter: JsonAdapter<UserKey> =
        moshi.adapter(UserKey::class.java, emptySet<Annotation>(), "userKey")

    override fun fromJson(reader: JsonReader): Encryption {
        var contentKey: ContentKey? = null
        var userKey: UserKey? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    contentKey = contentKeyAdapter.fromJson(reader)
                    if (contentKey == null) {
                        throw Util.unexpectedNull(
                            "contentKey", "content_key",
                            reader
                        )
                    }
                }
                1 -> {
                    userKey = userKeyAdapter.fromJson(reader)
                    if (userKey == null) {
                        throw Util.unexpectedNull(
                            "userKey", "user_key",
                            reader
                        )
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue follows skipName so that the unknown member's whole value, nested
                    // objects included, is consumed and the reader lands on the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Members may arrive in either order. Both are checked only after endObject, and when both
        // are missing the error names contentKey, because it is evaluated first.
        return Encryption(
            contentKey
                ?: throw Util.missingProperty("contentKey", "content_key", reader),
            userKey
                ?: throw Util.missingProperty("userKey", "user_key", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: Encryption?) {
        // A null top-level value is refused; wrapping the adapter with nullSafe makes it write
        // JSON null instead.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("content_key")
        contentKeyAdapter.toJson(writer, value.contentKey)
        writer.name("user_key")
        userKeyAdapter.toJson(writer, value.userKey)
        writer.endObject()
    }

    override fun toString(): String {
        val result = StringBuilder(32)
        result.append("GeneratedJsonAdapter(").append("Encryption").append(')')
        return result.toString()
    }
}
