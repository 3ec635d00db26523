/*
 * Converts CustomCatalogXmlLoader.Publication to and from a JSON object with six keys: cid, tag
 * and nightEdition as strings, and categories, supplements and editions as string lists. Reading
 * walks the object once. It matches each key against a fixed name table, keeps the decoded value
 * in a local, and builds the Publication only after the object closes. Every field is required, so
 * a JSON null or an absent key aborts with an exception naming the field. Writing emits all six
 * keys in the same fixed order.
 */
package com.evsanor.pressreader.android.core.catalog

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class CustomCatalogXmlLoader_PublicationJsonAdapter(moshi: Moshi) : JsonAdapter<CustomCatalogXmlLoader.Publication>() {
    /**
     * Position in this table is the index selectName returns, so the order must stay aligned with
     * the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("cid",
        "tag",
        "categories",
        "supplements",
        "editions",
        "nightEdition")

    /**
     * A single string adapter is shared by cid, tag and nightEdition.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "cid")

    /**
     * Shared by the three list fields; the parameterized type asks Moshi for a List<String>
     * adapter rather than a raw List one.
     */
    private val stringListAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
        "categories")

    override fun toString(): String {
        // Capacity 56 is exactly the result's length: 21 characters of prefix, 34 of class name
        // and one closing parenthesis.
        val sb = StringBuilder(56)
        sb.append("GeneratedJsonAdapter(").append("CustomCatalogXmlLoader.Publication").append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): CustomCatalogXmlLoader.Publication {
        var cid: String? = null
        var tag: String? = null
        var categories: List<String>? = null
        var supplements: List<String>? = null
        var editions: List<String>? = null
        var nightEdition: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // Index -1 means a key outside the table; a repeated known key overwrites the earlier
            // value, so the last occurrence wins.
            when (reader.selectName(options)) {
                // Each branch rejects an explicit JSON null at once, before the rest of the object
                // is read.
                0 -> cid = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("cid", "cid", reader)
                1 -> tag = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("tag", "tag", reader)
                2 -> categories = stringListAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("categories",
                    "categories",
                    reader)
                3 -> supplements = stringListAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("supplements",
                    "supplements",
                    reader)
                4 -> editions = stringListAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("editions",
                    "editions",
                    reader)
                5 -> nightEdition = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("nightEdition",
                    "nightEdition",
                    reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absence is checked only here, after endObject, in constructor-argument order; for
        // example {"cid":"a"} is fully consumed and then fails on tag.
        return CustomCatalogXmlLoader.Publication(
                cid = cid ?: throw Util.missingProperty("cid", "cid", reader),
                tag = tag ?: throw Util.missingProperty("tag", "tag", reader),
                categories = categories ?: throw Util.missingProperty("categories",
                    "categories",
                    reader),
                supplements = supplements ?: throw Util.missingProperty("supplements",
                    "supplements",
                    reader),
                editions = editions ?: throw Util.missingProperty("editions", "editions", reader),
                nightEdition = nightEdition ?: throw Util.missingProperty("nightEdition",
                    "nightEdition",
                    reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: CustomCatalogXmlLoader.Publication?) {
        // Only non-null values are accepted; callers wanting null support must wrap the adapter
        // with nullSafe.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("cid")
        stringAdapter.toJson(writer, value_.cid)
        writer.name("tag")
        stringAdapter.toJson(writer, value_.tag)
        writer.name("categories")
        stringListAdapter.toJson(writer, value_.categories)
        writer.name("supplements")
        stringListAdapter.toJson(writer, value_.supplements)
        writer.name("editions")
        stringListAdapter.toJson(writer, value_.editions)
        writer.name("nightEdition")
        stringAdapter.toJson(writer, value_.nightEdition)
        writer.endObject()
    }
}
