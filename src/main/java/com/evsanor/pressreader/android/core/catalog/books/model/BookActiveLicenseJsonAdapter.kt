/*
 * Converts a BookActiveLicense to and from a JSON object with six fields, using adapters taken
 * from the given Moshi instance once at construction and reused on every call. fromJson accepts
 * the keys in any order and skips unknown ones. It requires every field to be present and
 * non-null, throwing otherwise. toJson writes all six fields in a fixed order, and the one string
 * adapter serves four of them.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

internal class BookActiveLicenseJsonAdapter(moshi: com.squareup.moshi.Moshi) : com.squareup.moshi.JsonAdapter<com.evsanor.pressreader.android.core.catalog.books.model.BookActiveLicense>() {
	/**
	 * Each name's index here is the case number selectName returns in fromJson, so reordering or
	 * adding names must be mirrored in the when branches.
	 */
	private val options: com.squareup.moshi.JsonReader.Options = com.squareup.moshi.JsonReader.Options.of("bookId", "product", "startDate", "expiryDate",
			"sponsor", "orderId")

	private val stringAdapter: com.squareup.moshi.JsonAdapter<kotlin.String> = moshi.adapter(kotlin.String::class.java, kotlin.collections.emptySet(),
			"bookId")

	private val productAdapter: com.squareup.moshi.JsonAdapter<com.evsanor.pressreader.android.core.catalog.books.model.BookProduct> =
			moshi.adapter(com.evsanor.pressreader.android.core.catalog.books.model.BookProduct::class.java, kotlin.collections.emptySet(),
					"product")

	private val sponsorAdapter:
			com.squareup.moshi.JsonAdapter<com.evsanor.pressreader.android.core.catalog.books.model.BookSponsor> =
			moshi.adapter(com.evsanor.pressreader.android.core.catalog.books.model.BookSponsor::class.java, kotlin.collections.emptySet(),
					"sponsor")

	/**
	 * Locals start null so that, after the loop, null can only mean the key never appeared. A key
	 * that is present with a JSON null throws unexpectedNull at once, so the two errors stay
	 * distinct. A repeated key simply overwrites the earlier value.
	 */
	override fun fromJson(reader: com.squareup.moshi.JsonReader): com.evsanor.pressreader.android.core.catalog.books.model.BookActiveLicense {
		var bookId: kotlin.String? = null
		var product: com.evsanor.pressreader.android.core.catalog.books.model.BookProduct? = null
		var startDate: kotlin.String? = null
		var expiryDate: kotlin.String? = null
		var sponsor: com.evsanor.pressreader.android.core.catalog.books.model.BookSponsor? = null
		var orderId: kotlin.String? = null
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(this.options)) {
				0 -> {
					bookId = this.stringAdapter.fromJson(reader) ?: throw
							com.squareup.moshi.internal.Util.unexpectedNull("bookId", "bookId", reader)

				}
				1 -> {
					product = this.productAdapter.fromJson(reader) ?: throw
							com.squareup.moshi.internal.Util.unexpectedNull("product", "product", reader)

				}
				2 -> {
					startDate = this.stringAdapter.fromJson(reader) ?: throw
							com.squareup.moshi.internal.Util.unexpectedNull("startDate", "startDate", reader)

				}
				3 -> {
					expiryDate = this.stringAdapter.fromJson(reader) ?: throw
							com.squareup.moshi.internal.Util.unexpectedNull("expiryDate", "expiryDate", reader)

				}
				4 -> {
					sponsor = this.sponsorAdapter.fromJson(reader) ?: throw
							com.squareup.moshi.internal.Util.unexpectedNull("sponsor", "sponsor", reader)

				}
				5 -> {
					orderId = this.stringAdapter.fromJson(reader) ?: throw
							com.squareup.moshi.internal.Util.unexpectedNull("orderId", "orderId", reader)

				}
				-1 -> {
					// selectName gives -1 for a name not in options; skipName then skipValue
					// discards the whole pair so the reader stays aligned on the next key.
					reader.skipName()
					reader.skipValue()
					continue
				}
			}
		}

		// The closing brace must be consumed before the object is built, so the reader is left
		// just past this object for any enclosing adapter.
		reader.endObject()
		// Example:
		// {"bookId":"b1","product":{...},"startDate":"s","expiryDate":"e","sponsor":{...}} lacks
		// orderId, so the last check throws missingProperty for orderId.
		return com.evsanor.pressreader.android.core.catalog.books.model.BookActiveLicense(
				bookId = bookId ?: throw com.squareup.moshi.internal.Util.missingProperty("bookId", "bookId", reader),
				product = product ?: throw com.squareup.moshi.internal.Util.missingProperty("product", "product", reader),
				startDate = startDate ?: throw com.squareup.moshi.internal.Util.missingProperty("startDate", "startDate", reader),
				expiryDate = expiryDate ?: throw com.squareup.moshi.internal.Util.missingProperty("expiryDate", "expiryDate", reader),
				sponsor = sponsor ?: throw com.squareup.moshi.internal.Util.missingProperty("sponsor", "sponsor", reader),
				orderId = orderId ?: throw com.squareup.moshi.internal.Util.missingProperty("orderId", "orderId", reader)
		)

	}

	/**
	 * A null value is rejected rather than written as JSON null; callers that need nulls must wrap
	 * the adapter with nullSafe(), as the message says.
	 */
	override fun toJson(writer: com.squareup.moshi.JsonWriter, value_: com.evsanor.pressreader.android.core.catalog.books.model.BookActiveLicense?) {
		if (value_ == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("bookId")
		this.stringAdapter.toJson(writer, value_.bookId)
		writer.name("product")
		this.productAdapter.toJson(writer, value_.product)
		writer.name("startDate")
		this.stringAdapter.toJson(writer, value_.startDate)
		writer.name("expiryDate")
		this.stringAdapter.toJson(writer, value_.expiryDate)
		writer.name("sponsor")
		this.sponsorAdapter.toJson(writer, value_.sponsor)
		writer.name("orderId")
		this.stringAdapter.toJson(writer, value_.orderId)
		writer.endObject()
	}

	/**
	 * Capacity 39 is the exact length of "GeneratedJsonAdapter(BookActiveLicense)": 21 + 17 + 1
	 * characters.
	 */
	override fun toString(): kotlin.String = buildString(capacity = 39) {
		append("GeneratedJsonAdapter(")
		append("BookActiveLicense")
		append(')')
	}

}
