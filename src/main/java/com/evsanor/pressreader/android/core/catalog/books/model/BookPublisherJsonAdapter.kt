/*
 * Converts BookPublisher to and from JSON, where "id" is required and "name" and "description" may
 * be absent. fromJson tracks the optional keys it sees in a bitmask: when both are present it
 * calls the constructor directly, and otherwise it calls the Kotlin default-argument constructor,
 * found by reflection and cached in a shared volatile field.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BookPublisherJsonAdapter(moshi: Moshi) : JsonAdapter<BookPublisher>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "description")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")
    /**
     * Shared by name and description, and it accepts null.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "name")

    @Volatile
    private var constructorCache: Constructor<BookPublisher>? = null

    override fun fromJson(reader: JsonReader): BookPublisher {
        // Only bits 2 and 4 are ever cleared; id has no default, so it is not tracked in the mask.
        var mask0 = -1
        var id: Int? = null
        var name: String? = null
        var description: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit null id throws here, before any constructor is reached.
                    id = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                1 -> {
                    name = this.stringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    description = this.stringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
            }
        }
        reader.endObject()
        // -7 is -1 with bits 2 and 4 cleared, meaning both optional keys were present; for
        // example, JSON with only id and name leaves the mask at -3, so the reflective path runs
        // and description gets its null default.
        return if (mask0 == -7) {
            BookPublisher(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                name = name,
                description = description
            )
        } else {

            val constructor = this.constructorCache
                               ?: BookPublisher::class.java.getDeclaredConstructor(
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also {
                this.constructorCache = it
            }

            // A missing id throws missingProperty on either path, before any constructor runs.
            constructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader), name, description, mask0, null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: BookPublisher?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        this.intAdapter.toJson(writer, value_.id)

        writer.name("name")
        this.stringAdapter.toJson(writer, value_.name)

        writer.name("description")
        this.stringAdapter.toJson(writer, value_.description)

        writer.endObject()
    }

    override fun toString(): String {
        // 35 is 21 + 13 + 1, the lengths of the appended parts.
        return buildString(35) {
            append("GeneratedJsonAdapter(")
            append("BookPublisher")
            append(')')
        }
    }
}
