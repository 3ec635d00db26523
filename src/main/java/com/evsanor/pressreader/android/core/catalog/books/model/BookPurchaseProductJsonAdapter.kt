/*
 * Maps a book purchase offer between its JSON object and BookPurchaseProduct, using Moshi.
 * fromJson reads the object's members in any order into nullable locals and builds the product
 * only once the object is closed, so all required-key checks happen in one place. toJson writes
 * all twelve keys in a fixed order. The delegate adapters are obtained once, when this adapter is
 * built, and are reused on every call, and no state is kept between calls.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class BookPurchaseProductJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BookPurchaseProduct>() {
    /**
     * Each name's position is the index that selectName returns, and the branches in fromJson rely
     * on it; a new name placed first would make "title" arrive as index 2 and be stored as token.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "title", "token", "currency",
        "price", "formattedPrice", "discount", "formattedDiscount", "total", "formattedTotal",
        "productId", "autoRenewEnabled")

    /**
     * One adapter serves every non-null String property, from type to productId; the "type"
     * argument names only the first of them.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "type")

    /**
     * Kept apart from stringAdapter because currency is the only nullable property, hence the
     * String? type.
     */
    private val currencyAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "currency")

    /**
     * Shared by price and discount; values are narrowed to Float, so a price such as 9.99 is held
     * only to float precision.
     */
    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java, emptySet(), "price")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
        "autoRenewEnabled")

    /**
     * Capacity 41 is the exact result length: 21 for the prefix, 19 for the class name, 1 for the
     * closing parenthesis.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("BookPurchaseProduct")
        append(')')
    }

    override fun fromJson(reader: JsonReader): BookPurchaseProduct {
        // After the loop, a null local means the key never appeared, or for currency that it also
        // may have been null; a key sent twice keeps its last value because each branch
        // overwrites.
        var type: String? = null
        var title: String? = null
        var token: String? = null
        var currency: String? = null
        var price: Float? = null
        var formattedPrice: String? = null
        var discount: Float? = null
        var formattedDiscount: String? = null
        var total: String? = null
        var formattedTotal: String? = null
        var productId: String? = null
        var autoRenewEnabled: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their whole value, nested structures
                    // included, so extra fields never fail the parse.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for a required key fails at once with a
                    // JsonDataException naming the key, before the missing-key checks run.
                    type = stringAdapter.fromJson(reader)
                    if (type == null) {
                        throw Util.unexpectedNull("type", "type", reader)
                    }
                }
                1 -> {
                    title = stringAdapter.fromJson(reader)
                    if (title == null) {
                        throw Util.unexpectedNull("title", "title", reader)
                    }
                }
                2 -> {
                    token = stringAdapter.fromJson(reader)
                    if (token == null) {
                        throw Util.unexpectedNull("token", "token", reader)
                    }
                }
                3 -> {
                    // Both "currency": null and an absent key leave currency null, and the product
                    // is still built.
                    currency = currencyAdapter.fromJson(reader)
                }
                4 -> {
                    price = floatAdapter.fromJson(reader)
                    if (price == null) {
                        throw Util.unexpectedNull("price", "price", reader)
                    }
                }
                5 -> {
                    formattedPrice = stringAdapter.fromJson(reader)
                    if (formattedPrice == null) {
                        throw Util.unexpectedNull("formattedPrice", "formattedPrice", reader)
                    }
                }
                6 -> {
                    discount = floatAdapter.fromJson(reader)
                    if (discount == null) {
                        throw Util.unexpectedNull("discount", "discount", reader)
                    }
                }
                7 -> {
                    formattedDiscount = stringAdapter.fromJson(reader)
                    if (formattedDiscount == null) {
                        throw Util.unexpectedNull("formattedDiscount", "formattedDiscount", reader)
                    }
                }
                8 -> {
                    // total is read as a String, unlike price and discount; Moshi's string reading
                    // also accepts a bare number, so "total": 12.5 yields "12.5".
                    total = stringAdapter.fromJson(reader)
                    if (total == null) {
                        throw Util.unexpectedNull("total", "total", reader)
                    }
                }
                9 -> {
                    formattedTotal = stringAdapter.fromJson(reader)
                    if (formattedTotal == null) {
                        throw Util.unexpectedNull("formattedTotal", "formattedTotal", reader)
                    }
                }
                10 -> {
                    productId = stringAdapter.fromJson(reader)
                    if (productId == null) {
                        throw Util.unexpectedNull("productId", "productId", reader)
                    }
                }
                11 -> {
                    autoRenewEnabled = booleanAdapter.fromJson(reader)
                    if (autoRenewEnabled == null) {
                        throw Util.unexpectedNull("autoRenewEnabled", "autoRenewEnabled", reader)
                    }
                }
            }
        }
        reader.endObject()
        // The checks run in argument order, so with both title and price absent the error names
        // title.
        return BookPurchaseProduct(
            type = type ?: throw Util.missingProperty("type", "type", reader),
            title = title ?: throw Util.missingProperty("title", "title", reader),
            token = token ?: throw Util.missingProperty("token", "token", reader),
            currency = currency,
            price = price ?: throw Util.missingProperty("price", "price", reader),
            formattedPrice = formattedPrice ?: throw Util.missingProperty("formattedPrice", "formattedPrice",
                reader),
            discount = discount ?: throw Util.missingProperty("discount", "discount", reader),
            formattedDiscount = formattedDiscount ?: throw Util.missingProperty("formattedDiscount",
                "formattedDiscount", reader),
            total = total ?: throw Util.missingProperty("total", "total", reader),
            formattedTotal = formattedTotal ?: throw Util.missingProperty("formattedTotal", "formattedTotal",
                reader),
            productId = productId ?: throw Util.missingProperty("productId", "productId", reader),
            autoRenewEnabled = autoRenewEnabled ?: throw Util.missingProperty("autoRenewEnabled", "autoRenewEnabled",
                reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: BookPurchaseProduct?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys come out in this order whatever order they were read in, so a round trip may
        // reorder the object.
        writer.beginObject()
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("title")
        stringAdapter.toJson(writer, value_.title)
        writer.name("token")
        stringAdapter.toJson(writer, value_.token)
        writer.name("currency")
        // Whether a null currency appears as "currency": null depends on the writer's
        // serializeNulls setting.
        currencyAdapter.toJson(writer, value_.currency)
        writer.name("price")
        floatAdapter.toJson(writer, value_.price)
        writer.name("formattedPrice")
        stringAdapter.toJson(writer, value_.formattedPrice)
        writer.name("discount")
        floatAdapter.toJson(writer, value_.discount)
        writer.name("formattedDiscount")
        stringAdapter.toJson(writer, value_.formattedDiscount)
        writer.name("total")
        stringAdapter.toJson(writer, value_.total)
        writer.name("formattedTotal")
        stringAdapter.toJson(writer, value_.formattedTotal)
        writer.name("productId")
        stringAdapter.toJson(writer, value_.productId)
        writer.name("autoRenewEnabled")
        booleanAdapter.toJson(writer, value_.autoRenewEnabled)
        writer.endObject()
    }
}
