/*
 * Reads and writes BookRenewLicenseMessage, translating the JSON keys resourceID,
 * resourceDefaultValue and resourceArg to the properties id, defaultValue and args. fromJson takes
 * the keys in any order, skips unknown ones and requires only resourceDefaultValue, while toJson
 * writes the JSON names back in a fixed order.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class BookRenewLicenseMessageJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BookRenewLicenseMessage>() {
    /**
     * These are the JSON names, not the property names, and their order sets the indexes matched
     * in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("resourceID", "resourceDefaultValue", "resourceArg")

    private val idAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "id")

    private val defaultValueAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "defaultValue")

    /**
     * Keys and values are both read as strings; an empty JSON object gives an empty map, unlike an
     * absent key, which leaves args null.
     */
    private val argsAdapter: JsonAdapter<Map<String, String>?> = moshi.adapter(Types.newParameterizedType(Map::class.java,
        String::class.java, String::class.java), emptySet(), "args")

    /**
     * Capacity 45 equals 21 for the prefix, 23 for the class name and 1 for the parenthesis.
     */
    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("BookRenewLicenseMessage")
        append(')')
    }

    override fun fromJson(reader: JsonReader): BookRenewLicenseMessage {
        var id: String? = null
        var defaultValue: String? = null
        var args: Map<String, String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> id = idAdapter.fromJson(reader)
                1 -> {
                    defaultValue = defaultValueAdapter.fromJson(reader)
                    if (defaultValue == null) {
                        // The error names both the property and its JSON key, so the report points
                        // at the payload field.
                        throw Util.unexpectedNull("defaultValue", "resourceDefaultValue", reader)
                    }
                }
                2 -> args = argsAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // Only defaultValue can stop construction; id and args pass through as null when absent.
        return BookRenewLicenseMessage(
            id = id,
            defaultValue = defaultValue ?: throw Util.missingProperty("defaultValue", "resourceDefaultValue",
                reader),
            args = args
        )
    }

    override fun toJson(writer: JsonWriter, value_: BookRenewLicenseMessage?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("resourceID")
        idAdapter.toJson(writer, value_.id)
        writer.name("resourceDefaultValue")
        defaultValueAdapter.toJson(writer, value_.defaultValue)
        writer.name("resourceArg")
        argsAdapter.toJson(writer, value_.args)
        writer.endObject()
    }
}
