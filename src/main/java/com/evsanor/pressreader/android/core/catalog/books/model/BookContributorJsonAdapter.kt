/*
 * Converts JSON objects to BookContributor and back with Moshi. fromJson reads fields in any order
 * into locals and clears one mask bit for each optional field it sees. When all of them appeared
 * it calls the plain constructor. Otherwise it uses a cached reflective constructor that takes the
 * mask, so absent fields get their declared defaults.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BookContributorJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BookContributor>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "name",
        "type",
        "roles"
    )

    /**
     * This is looked up for the primitive Int type, so a JSON null for id has no value to map to
     * and fromJson rejects it.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "name")

    private val listOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
        "roles")

    @Volatile
    private var constructorRef: Constructor<BookContributor>? = null
    override fun fromJson(reader: JsonReader): BookContributor {
        var id: Int? = null
        var name: String? = null
        var type: String? = null
        var roles: List<String>? = null
        // Every bit starts set, and reading a field clears its bit: name 0x2, type 0x4, roles 0x8.
        // id clears no bit because it is checked on its own.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                }
                1 -> {
                    name = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    type = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    roles = listOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8.inv()
                }
            }
        }
        reader.endObject()
        // -15 is every bit set except 0x2, 0x4 and 0x8, so this branch runs only when name, type
        // and roles all appeared. With only id and name, mask0 is -3 and the reflective branch
        // runs instead.
        if (mask0 == -15) {
            return BookContributor(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                name = name,
                type = type,
                roles = roles
            )
        } else {
            val localConstructor: Constructor<BookContributor> = this.constructorRef ?:
                    BookContributor::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                String::class.java, String::class.java, List::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // The mask follows the four values, then null for the marker parameter. A missing id
            // throws before this call.
            return localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                name,
                type,
                roles,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: BookContributor?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every name is written, even for null values; whether a null entry shows up depends on
        // the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("roles")
        listOfStringAdapter.toJson(writer, value_.roles)
        writer.endObject()
    }

    /**
     * 37 is the exact length of "GeneratedJsonAdapter(BookContributor)".
     */
    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("BookContributor").append(')')
    }
}
