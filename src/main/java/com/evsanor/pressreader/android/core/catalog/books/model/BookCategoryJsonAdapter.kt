/*
 * Converts BookCategory to and from JSON, where every field is optional. While reading, fromJson
 * clears a bit in a mask for each key it sees. If all five keys appeared, it calls the primary
 * constructor directly. Otherwise it calls the Kotlin default-arguments constructor by reflection,
 * passing the mask so that absent fields take their declared defaults. That constructor is looked
 * up once and cached. Nested parents are read and written through a BookCategory adapter from the
 * same Moshi instance, so the work recurses.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import java.lang.reflect.Constructor

internal class BookCategoryJsonAdapter(moshi: com.squareup.moshi.Moshi) : com.squareup.moshi.JsonAdapter<com.evsanor.pressreader.android.core.catalog.books.model.BookCategory>() {
	private val options: com.squareup.moshi.JsonReader.Options = com.squareup.moshi.JsonReader.Options.of("id", "name", "slug", "count", "parent")

	/**
	 * A boxed Int type, so a JSON null comes back as null instead of failing; it is shared by id
	 * and count.
	 */
	private val intAdapter: com.squareup.moshi.JsonAdapter<kotlin.Int?> = moshi.adapter(kotlin.Int::class.javaObjectType, kotlin.collections.emptySet(), "id")

	private val stringAdapter: com.squareup.moshi.JsonAdapter<kotlin.String> = moshi.adapter(kotlin.String::class.java, kotlin.collections.emptySet(),
			"name")

	private val parentAdapter:
			com.squareup.moshi.JsonAdapter<com.evsanor.pressreader.android.core.catalog.books.model.BookCategory?> =
			moshi.adapter(com.evsanor.pressreader.android.core.catalog.books.model.BookCategory::class.java, kotlin.collections.emptySet(), "parent")

	/**
	 * Volatile so that a constructor found on one thread is seen by others. Two threads racing
	 * here only repeat the lookup and store equal values.
	 */
	@kotlin.jvm.Volatile
	private var constructorRef: Constructor<com.evsanor.pressreader.android.core.catalog.books.model.BookCategory>? = null

	override fun fromJson(reader: com.squareup.moshi.JsonReader): com.evsanor.pressreader.android.core.catalog.books.model.BookCategory {
		var id: kotlin.Int? = null
		var name: kotlin.String? = null
		var slug: kotlin.String? = null
		var count: kotlin.Int? = null
		var parent: com.evsanor.pressreader.android.core.catalog.books.model.BookCategory? = null
		// All bits start set, meaning "use default". Key 0 clears bit 0x1 and so on up to 0x10 for
		// parent, marking the value as supplied.
		var mask0 = -1
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(this.options)) {
				0 -> {
					// A JSON null is accepted and still clears the bit, so an explicit null and a
					// missing key both end up as null for this class.
					id = this.intAdapter.fromJson(reader)
					mask0 = mask0 and 0x1.inv()

				}
				1 -> {
					name = this.stringAdapter.fromJson(reader)
					mask0 = mask0 and 0x2.inv()

				}
				2 -> {
					slug = this.stringAdapter.fromJson(reader)
					mask0 = mask0 and 0x4.inv()

				}
				3 -> {
					count = this.intAdapter.fromJson(reader)
					mask0 = mask0 and 0x8.inv()

				}
				4 -> {
					parent = this.parentAdapter.fromJson(reader)
					mask0 = mask0 and 0x10.inv()

				}
				-1 -> {
					reader.skipName()
					reader.skipValue()
				}
			}
		}

		reader.endObject()
		// 0xffffffe0 is -1 with the low five bits cleared, meaning all five keys were read.
		// Example: {"id":1,"name":"x"} leaves mask 0xfffffffc, which takes the reflective path
		// below.
		if (mask0 == 0xffffffe0.toInt()) {
			return com.evsanor.pressreader.android.core.catalog.books.model.BookCategory(
					id = id,
					name = name,
					slug = slug,
					count = count,
					parent = parent
			)
		} else {
			val localConstructorVal = this.constructorRef
			return if (localConstructorVal == null) {
				// The parameter list must match the synthetic constructor exactly: the five field
				// types, then the Int mask, then the marker class.
				val localConstructor: Constructor<com.evsanor.pressreader.android.core.catalog.books.model.BookCategory> =
						com.evsanor.pressreader.android.core.catalog.books.model.BookCategory::class.java.getDeclaredConstructor(
						kotlin.Int::class.javaObjectType,
						kotlin.String::class.java,
						kotlin.String::class.java,
						kotlin.Int::class.javaObjectType,
						com.evsanor.pressreader.android.core.catalog.books.model.BookCategory::class.java,
						kotlin.Int::class.javaPrimitiveType, com.squareup.moshi.internal.Util.DEFAULT_CONSTRUCTOR_MARKER
				)
						.also { this.constructorRef = it }
				// The trailing null fills the marker parameter, which only distinguishes this
				// constructor's signature.
				localConstructor.newInstance(
						id,
						name,
						slug,
						count,
						parent,
						mask0,
						null
				)
			} else {
				localConstructorVal.newInstance(
						id,
						name,
						slug,
						count,
						parent,
						mask0,
						null
				)
			}
		}
	}

	/**
	 * Writes all five keys in a fixed order, recursing into parent through the same adapter type;
	 * a null value throws rather than being written.
	 */
	override fun toJson(writer: com.squareup.moshi.JsonWriter, value_: com.evsanor.pressreader.android.core.catalog.books.model.BookCategory?) {
		if (value_ == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("id")
		this.intAdapter.toJson(writer, value_.id)
		writer.name("name")
		this.stringAdapter.toJson(writer, value_.name)
		writer.name("slug")
		this.stringAdapter.toJson(writer, value_.slug)
		writer.name("count")
		this.intAdapter.toJson(writer, value_.count)
		writer.name("parent")
		this.parentAdapter.toJson(writer, value_.parent)
		writer.endObject()
	}

	/**
	 * Capacity 34 equals the length of "GeneratedJsonAdapter(BookCategory)": 21 + 12 + 1.
	 */
	override fun toString(): kotlin.String = buildString(capacity = 34) {
		append("GeneratedJsonAdapter(")
		append("BookCategory")
		append(')')
	}

}
