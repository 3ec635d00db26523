/*
 * Reads and writes Links as a JSON object with the keys rel, href, type, title, length and hash,
 * using Moshi's streaming reader and writer. fromJson walks the object key by key, matches each
 * name against the options table and hands the value to one of three delegate adapters taken from
 * the Moshi instance. toJson writes all six keys in a fixed order through the same delegates. rel
 * and href must be present and non-null; the other four may be absent or null.
 */
package com.evsanor.pressreader.android.core.catalog.books.drm.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class LinksJsonAdapter(moshi: Moshi) : JsonAdapter<Links>() {
    /**
     * Option indexes follow this order, so the when branches in fromJson must stay in step with
     * it; reordering the names without the branches would, for example, store href's value in rel.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of("rel", "href", "type", "title", "length", "hash")
    /**
     * Shared by both required fields, rel and href.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "rel")
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "type")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "length")
    override fun fromJson(reader: JsonReader): Links {
        reader.beginObject()
        var rel: String? = null
        var href: String? = null
        var type: String? = null
        var title: String? = null
        var length: Int? = null
        var hash: String? = null
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for a name not listed; a
            // repeated key simply overwrites the earlier value.
            when (reader.selectName(options)) {
                0 -> {
                    rel = stringAdapter.fromJson(reader)
                    if (rel == null) {
                        throw Util.unexpectedNull("rel", "rel", reader)
                    }
                }
                1 -> {
                    href = stringAdapter.fromJson(reader)
                    if (href == null) {
                        throw Util.unexpectedNull("href", "href", reader)
                    }
                }
                2 -> type = nullableStringAdapter.fromJson(reader)
                3 -> title = nullableStringAdapter.fromJson(reader)
                // Read as an Int, so a fractional or out-of-range number such as 3000000000 fails
                // instead of being truncated.
                4 -> length = nullableIntAdapter.fromJson(reader)
                5 -> hash = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A required key that never appeared is still null here and fails with missingProperty,
        // while one given as JSON null already failed above with unexpectedNull.
        return Links(
                rel = rel ?: throw Util.missingProperty("rel", "rel", reader),
                href = href ?: throw Util.missingProperty("href", "href", reader),
                type = type,
                title = title,
                length = length,
                hash = hash
        )
    }

    override fun toJson(writer: JsonWriter, value: Links?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("rel")
        stringAdapter.toJson(writer, value.rel)
        writer.name("href")
        stringAdapter.toJson(writer, value.href)
        writer.name("type")
        nullableStringAdapter.toJson(writer, value.type)
        writer.name("title")
        nullableStringAdapter.toJson(writer, value.title)
        writer.name("length")
        nullableIntAdapter.toJson(writer, value.length)
        writer.name("hash")
        nullableStringAdapter.toJson(writer, value.hash)
        writer.endObject()
    }

    override fun toString(): String = buildString(27) {
        append("GeneratedJsonAdapter(").append("Links").append(')')
    }
}
