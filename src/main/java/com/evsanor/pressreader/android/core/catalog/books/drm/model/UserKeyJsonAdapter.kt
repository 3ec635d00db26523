/*
 * Converts UserKey to and from a JSON object whose single key is key_check, mapped to the keyCheck
 * property. Reading skips every other key and requires key_check to be present and non-null;
 * writing emits only that key.
 */
package com.evsanor.pressreader.android.core.catalog.books.drm.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class UserKeyJsonAdapter(moshi: Moshi) : JsonAdapter<UserKey>() {
    private val options: JsonReader.Options = JsonReader.Options.of("key_check")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "keyCheck")
    override fun fromJson(reader: JsonReader): UserKey {
        reader.beginObject()
        var keyCheck: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    keyCheck = stringAdapter.fromJson(reader)
                    if (keyCheck == null) {
                        // Errors name both the Kotlin property keyCheck and the JSON key
                        // key_check, so the message points at the field under either name.
                        throw Util.unexpectedNull("keyCheck", "key_check", reader)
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
        return UserKey(
                keyCheck = keyCheck ?: throw Util.missingProperty("keyCheck", "key_check", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: UserKey?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("key_check")
        stringAdapter.toJson(writer, value.keyCheck)
        writer.endObject()
    }

    /**
     * The capacity 29 is the exact length of the result: 21 characters for the prefix, 7 for
     * UserKey and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("UserKey").append(')')
    }
}
