/*
 * Converts Date values for Moshi. Reading passes the string to DateParser and yields null instead
 * of failing the whole document, and writing emits Date.toString().
 */
package com.evsanor.pressreader.android.core.utils

import com.evsanor.pressreader.android.util.date.DateParser
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.util.Date

class MoshiDateAdapter : JsonAdapter<Date>() {
    override fun toJson(writer: JsonWriter, value: Date?) {
        value?.let {
            writer.value(it.toString())
        }
    }

    override fun fromJson(reader: JsonReader): Date? {
        return try {
            DateParser.parse(reader.nextString())
        } catch (e: JsonDataException) {
            // The next token was not a string, so it is skipped to leave the reader at the
            // following value.
            reader.skipValue()
            null
        } catch (e: Exception) {
            // The string token was already consumed, so a parse failure simply returns null.
            null
        }
    }
}
