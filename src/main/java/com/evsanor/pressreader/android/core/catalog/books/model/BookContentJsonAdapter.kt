/*
 * Converts BookContent to and from JSON, where all three fields are optional. fromJson tracks
 * which keys it read in a bit mask. When every key appeared, it uses the primary constructor.
 * Otherwise it uses the reflective default-arguments constructor, which is cached after first use,
 * so that absent fields keep their declared defaults. toJson writes the three keys in a fixed
 * order.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import java.lang.reflect.Constructor

internal class BookContentJsonAdapter(moshi: com.squareup.moshi.Moshi) : com.squareup.moshi.JsonAdapter<com.evsanor.pressreader.android.core.catalog.books.model.BookContent>() {
	/**
	 * The index of each name is the case number handled in fromJson: 0 contentId, 1 contentType, 2
	 * size.
	 */
	private val options: com.squareup.moshi.JsonReader.Options = com.squareup.moshi.JsonReader.Options.of("contentId", "contentType", "size")

	/**
	 * A nullable String adapter shared by contentId and contentType, so JSON nulls are accepted
	 * for both.
	 */
	private val stringAdapter: com.squareup.moshi.JsonAdapter<kotlin.String?> = moshi.adapter(kotlin.String::class.java, kotlin.collections.emptySet(),
			"contentId")

	/**
	 * The boxed Long type lets size be read as null.
	 */
	private val longAdapter: com.squareup.moshi.JsonAdapter<kotlin.Long?> = moshi.adapter(kotlin.Long::class.javaObjectType, kotlin.collections.emptySet(),
			"size")

	/**
	 * Volatile so that the constructor cached by one thread is visible to the others; a race only
	 * repeats the lookup.
	 */
	@kotlin.jvm.Volatile
	private var constructorRef: Constructor<com.evsanor.pressreader.android.core.catalog.books.model.BookContent>? = null

	override fun fromJson(reader: com.squareup.moshi.JsonReader): com.evsanor.pressreader.android.core.catalog.books.model.BookContent {
		var contentId: kotlin.String? = null
		var contentType: kotlin.String? = null
		var size: kotlin.Long? = null
		// Bits 0x1, 0x2 and 0x4 stand for contentId, contentType and size. A set bit tells the
		// default constructor to use the field's default.
		var mask0 = -1
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(this.options)) {
				0 -> {
					contentId = this.stringAdapter.fromJson(reader)
					mask0 = mask0 and 0x1.inv()
				}
				1 -> {
					contentType = this.stringAdapter.fromJson(reader)
					mask0 = mask0 and 0x2.inv()
				}
				2 -> {
					size = this.longAdapter.fromJson(reader)
					mask0 = mask0 and 0x4.inv()
				}
				-1 -> {
					reader.skipName()
					reader.skipValue()
				}
			}
		}

		reader.endObject()
		// 0xfffffff8 is -1 with the three low bits cleared, meaning all three keys were read.
		// Example: {"size":5} leaves 0xfffffffb, so the reflective constructor fills both ids with
		// their null defaults.
		if (mask0 == 0xfffffff8.toInt()) {
			return com.evsanor.pressreader.android.core.catalog.books.model.BookContent(
					contentId = contentId,
					contentType = contentType,
					size = size
			)
		} else {
			val localConstructorVal = this.constructorRef
			return if (localConstructorVal == null) {
				// The lookup must list the three field types, then the Int mask and the marker
				// class, matching the synthetic constructor.
				val localConstructor: Constructor<com.evsanor.pressreader.android.core.catalog.books.model.BookContent> =
						com.evsanor.pressreader.android.core.catalog.books.model.BookContent::class.java.getDeclaredConstructor(
						kotlin.String::class.java,
						kotlin.String::class.java,
						kotlin.Long::class.javaObjectType,
						kotlin.Int::class.javaPrimitiveType, com.squareup.moshi.internal.Util.DEFAULT_CONSTRUCTOR_MARKER
				)
						.also { this.constructorRef = it }
				localConstructor.newInstance(
						contentId,
						contentType,
						size,
						mask0,
						null
				)
			} else {
				localConstructorVal.newInstance(
						contentId,
						contentType,
						size,
						mask0,
						null
				)
			}
		}
	}

	/**
	 * A null value throws; otherwise each field is delegated to its adapter under its JSON name.
	 */
	override fun toJson(writer: com.squareup.moshi.JsonWriter, value_: com.evsanor.pressreader.android.core.catalog.books.model.BookContent?) {
		if (value_ == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("contentId")
		this.stringAdapter.toJson(writer, value_.contentId)
		writer.name("contentType")
		this.stringAdapter.toJson(writer, value_.contentType)
		writer.name("size")
		this.longAdapter.toJson(writer, value_.size)
		writer.endObject()
	}

	/**
	 * Capacity 33 equals the length of "GeneratedJsonAdapter(BookContent)": 21 + 11 + 1.
	 */
	override fun toString(): kotlin.String = buildString(capacity = 33) {
		append("GeneratedJsonAdapter(")
		append("BookContent")
		append(')')
	}

}
