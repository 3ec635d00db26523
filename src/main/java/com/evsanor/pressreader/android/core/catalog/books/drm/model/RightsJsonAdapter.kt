/*
 * Converts Rights to and from a JSON object with the keys print, copy, start and end. fromJson
 * reads the keys in any order through the options table, skips unknown ones, and builds Rights
 * once the object closes; toJson writes all four keys in a fixed order. Every field is optional,
 * so an empty object {} yields Rights with all four values null.
 */
package com.evsanor.pressreader.android.core.catalog.books.drm.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.util.Date

class RightsJsonAdapter(moshi: Moshi) : JsonAdapter<Rights>() {
    private val options: JsonReader.Options =
            JsonReader.Options.of("print", "copy", "start", "end")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "print")
    /**
     * Requested from the Moshi instance, which must have a Date adapter registered; the date
     * format in the JSON is whatever that adapter reads and writes.
     */
    private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java,
            emptySet(), "start")
    override fun fromJson(reader: JsonReader): Rights {
        reader.beginObject()
        var print: Int? = null
        var copy: Int? = null
        var start: Date? = null
        var end: Date? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> print = nullableIntAdapter.fromJson(reader)
                1 -> copy = nullableIntAdapter.fromJson(reader)
                2 -> start = nullableDateAdapter.fromJson(reader)
                3 -> end = nullableDateAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Rights(
                print = print,
                copy = copy,
                start = start,
                end = end
        )
    }

    /**
     * A null value throws; callers that need null support wrap this adapter with nullSafe(). Null
     * fields go to the delegates, so whether they appear as null or are left out depends on the
     * writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: Rights?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("print")
        nullableIntAdapter.toJson(writer, value.print)
        writer.name("copy")
        nullableIntAdapter.toJson(writer, value.copy)
        writer.name("start")
        nullableDateAdapter.toJson(writer, value.start)
        writer.name("end")
        nullableDateAdapter.toJson(writer, value.end)
        writer.endObject()
    }

    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("Rights").append(')')
    }
}
