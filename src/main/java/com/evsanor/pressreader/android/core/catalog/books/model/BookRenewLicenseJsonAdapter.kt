/*
 * Converts between BookRenewLicense and its JSON object with Moshi, delegating each member to an
 * adapter obtained once at construction. fromJson takes "status", "message" and "license" in any
 * order, skips unknown keys, and requires only that status is present and not null. toJson writes
 * the three keys in a fixed order.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class BookRenewLicenseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BookRenewLicense>() {
    private val options: JsonReader.Options = JsonReader.Options.of("status", "message", "license")

    /**
     * status is the only required member; how its value is converted is left to the adapter Moshi
     * supplies for RenewalStatus.
     */
    private val statusAdapter: JsonAdapter<RenewalStatus> = moshi.adapter(RenewalStatus::class.java, emptySet(),
        "status")

    private val messageAdapter: JsonAdapter<BookRenewLicenseMessage?> = moshi.adapter(BookRenewLicenseMessage::class.java,
        emptySet(), "message")

    private val licenseAdapter: JsonAdapter<BookActiveLicense?> = moshi.adapter(BookActiveLicense::class.java,
        emptySet(), "license")

    /**
     * Capacity 38 matches the result exactly: 21 for the prefix, 16 for the class name, 1 for the
     * parenthesis.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("BookRenewLicense")
        append(')')
    }

    override fun fromJson(reader: JsonReader): BookRenewLicense {
        var status: RenewalStatus? = null
        var message: BookRenewLicenseMessage? = null
        var license: BookActiveLicense? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    status = statusAdapter.fromJson(reader)
                    if (status == null) {
                        throw Util.unexpectedNull("status", "status", reader)
                    }
                }
                // Both an explicit null and an absent key give null here, and a repeated key keeps
                // its last value.
                1 -> message = messageAdapter.fromJson(reader)
                2 -> license = licenseAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // An object such as {"license": {}} with no status key fails here with a missing-property
        // error, even though the other members parsed.
        return BookRenewLicense(
            status = status ?: throw Util.missingProperty("status", "status", reader),
            message = message,
            license = license
        )
    }

    override fun toJson(writer: JsonWriter, value_: BookRenewLicense?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        statusAdapter.toJson(writer, value_.status)
        writer.name("message")
        // message and license may be null; whether those pairs are emitted follows the writer's
        // serializeNulls setting.
        messageAdapter.toJson(writer, value_.message)
        writer.name("license")
        licenseAdapter.toJson(writer, value_.license)
        writer.endObject()
    }
}
