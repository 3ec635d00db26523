/*
 * Converts License to and from a JSON object with five required members. One child adapter per
 * member is looked up from Moshi when this adapter is built. fromJson reads the members in any
 * order into local nullable slots. toJson writes them back in the fixed order id, encryption,
 * links, user, rights.
 */
package com.evsanor.pressreader.android.core.catalog.books.drm.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class LicenseJsonAdapter(moshi: Moshi) : JsonAdapter<License>() {
    /**
     * A name's position in this list is the number selectName returns: id 0, encryption 1, links
     * 2, user 3, rights 4. The when branches rely on that order.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "encryption", "links", "user", "rights")

    private val idAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet<Annotation>(), "id")
    private val encryptionAdapter: JsonAdapter<Encryption> =
        moshi.adapter(Encryption::class.java, emptySet<Annotation>(), "encryption")
    /**
     * Links are read through a list type built from MutableList and Links, so each array element
     * passes through the Links adapter that Moshi supplies.
     */
    private val linksAdapter: JsonAdapter<List<Links>> = moshi.adapter(
        Types.newParameterizedType(
            MutableList::class.java,
            Links::class.java
        ), emptySet<Annotation>(), "links"
    )
    private val userAdapter: JsonAdapter<User> = moshi.adapter(User::class.java, emptySet<Annotation>(), "user")
    private val rightsAdapter: JsonAdapter<Rights> = moshi.adapter(Rights::class.java, emptySet<Annotation>(), "rights")

    override fun fromJson(reader: JsonReader): License {
        var id: String? = null
        var encryption: Encryption? = null
        var links: List<Links>? = null
        var user: User? = null
        var rights: Rights? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = idAdapter.fromJson(reader)
                    // A member given as JSON null throws at once, naming both the Kotlin property
                    // and the JSON name, which here are the same.
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                }
                1 -> {
                    encryption = encryptionAdapter.fromJson(reader)
                    if (encryption == null) {
                        throw Util.unexpectedNull(
                            "encryption", "encryption",
                            reader
                        )
                    }
                }
                2 -> {
                    // An empty JSON array yields an empty list and passes; only null fails.
                    links = linksAdapter.fromJson(reader)
                    if (links == null) {
                        throw Util.unexpectedNull(
                            "links", "links",
                            reader
                        )
                    }
                }
                3 -> {
                    user = userAdapter.fromJson(reader)
                    if (user == null) {
                        throw Util.unexpectedNull("user", "user", reader)
                    }
                }
                4 -> {
                    rights = rightsAdapter.fromJson(reader)
                    if (rights == null) {
                        throw Util.unexpectedNull("rights", "rights", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Any unrecognised member is skipped, name and value together, so extra fields
                    // do not fail the parse.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The missing-member checks run in constructor-argument order, so if both id and rights
        // are absent, the error reports id.
        return License(
            id ?: throw Util.missingProperty("id", "id", reader),
            encryption
                ?: throw Util.missingProperty("encryption", "encryption", reader),
            links ?: throw Util.missingProperty("links", "links", reader),
            user ?: throw Util.missingProperty("user", "user", reader),
            rights
                ?: throw Util.missingProperty("rights", "rights", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: License?) {
        // Null is rejected here; writing a nullable License needs the adapter wrapped with
        // nullSafe.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        idAdapter.toJson(writer, value.id)
        writer.name("encryption")
        encryptionAdapter.toJson(writer, value.encryption)
        writer.name("links")
        linksAdapter.toJson(writer, value.links)
        writer.name("user")
        userAdapter.toJson(writer, value.user)
        writer.name("rights")
        rightsAdapter.toJson(writer, value.rights)
        writer.endObject()
    }

    override fun toString(): String {
        // 29 is the exact length of "GeneratedJsonAdapter(License)", so the builder never needs to
        // grow.
        val result = StringBuilder(29)
        result.append("GeneratedJsonAdapter(").append("License").append(')')
        return result.toString()
    }
}
