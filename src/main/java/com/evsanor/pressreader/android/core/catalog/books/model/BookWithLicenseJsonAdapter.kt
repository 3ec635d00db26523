/*
 * Converts BookWithLicense to and from a JSON object with a required book key and an optional
 * license key. Nested values go to Book and License adapters that the Moshi instance supplies.
 * fromJson takes the keys in any order and skips unknown ones; toJson writes book, then license.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.evsanor.pressreader.android.core.catalog.books.drm.model.License
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class BookWithLicenseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BookWithLicense>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
            "book",
            "license")

    private val bookAdapter: JsonAdapter<Book> = moshi.adapter(Book::class.java, emptySet(),
            "book")

    private val licenseAdapter: JsonAdapter<License?> = moshi.adapter(License::class.java,
            emptySet(), "license")

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("BookWithLicense").append(')')
    }

    override fun fromJson(reader: JsonReader): BookWithLicense {
        var book: Book? = null
        var license: License? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    book = bookAdapter.fromJson(reader)
                    if (book == null) {
                        throw Util.unexpectedNull("book", "book", reader)
                    }
                }
                // license accepts null, and it also stays null when the key is absent, because
                // this adapter has no defaults-constructor path.
                1 -> license = licenseAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // book must have appeared with a non-null value; otherwise missingProperty throws, for
        // example for {"license":null}.
        return BookWithLicense(
            book = book ?: throw Util.missingProperty("book", "book", reader),
            license = license
        )
    }

    override fun toJson(writer: JsonWriter, value: BookWithLicense?) {
        if (value == null) {
            // A null BookWithLicense is rejected unless the adapter is wrapped with nullSafe().
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("book")
        bookAdapter.toJson(writer, value.book)
        writer.name("license")
        licenseAdapter.toJson(writer, value.license)
        writer.endObject()
    }
}
