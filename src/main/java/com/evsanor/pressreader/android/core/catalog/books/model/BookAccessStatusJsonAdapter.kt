/*
 * Converts BookAccessStatus to and from JSON field by field, using one delegate adapter per field
 * type taken from the supplied Moshi; startDate and expiryDate share the string adapter. fromJson
 * matches names against a fixed option list and records which of the five fields appeared in a bit
 * mask. It then calls the constructor directly, or, when any field was absent, a reflected
 * defaults constructor cached in constructorRef. toJson writes all five fields in declaration
 * order.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class BookAccessStatusJsonAdapter(moshi: Moshi) : JsonAdapter<BookAccessStatus>() {
  /**
   * selectName returns an index into this list, so its order must match the when branches and the
   * mask bits.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of(
      "available", "startDate", "expiryDate", "bookProduct", "bookSponsor")

  private val availableAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "available")

  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "startDate")

  private val bookProductAdapter: JsonAdapter<BookProduct?> =
      moshi.adapter(BookProduct::class.java, emptySet(), "bookProduct")

  private val bookSponsorAdapter: JsonAdapter<BookSponsor?> =
      moshi.adapter(BookSponsor::class.java, emptySet(), "bookSponsor")

  /**
   * Filled on first use; concurrent first callers may each look it up, and the last write wins.
   */
  @Volatile
  private var constructorRef: Constructor<BookAccessStatus>? = null

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("BookAccessStatus").append(')') }

  override fun fromJson(reader: JsonReader): BookAccessStatus? {
    var available: Boolean? = null
    var startDate: String? = null
    var expiryDate: String? = null
    var bookProduct: BookProduct? = null
    var bookSponsor: BookSponsor? = null
    // Every bit starts set, and each field read clears its own bit, from bit 0 for available to
    // bit 4 for bookSponsor. A bit still set means that field was absent.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          available = availableAdapter.fromJson(reader)
          // $mask = $mask and 0x1.inv()
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          startDate = stringAdapter.fromJson(reader)
          // $mask = $mask and 0x2.inv()
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          expiryDate = stringAdapter.fromJson(reader)
          // $mask = $mask and 0x4.inv()
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          bookProduct = bookProductAdapter.fromJson(reader)
          // $mask = $mask and 0x8.inv()
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          bookSponsor = bookSponsorAdapter.fromJson(reader)
          // $mask = $mask and 0x10.inv()
          mask0 = mask0 and 0xffffffef.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This holds only when all five names were seen; a repeated name clears the same bit again,
    // and its later value wins.
    if (mask0 == 0xffffffe0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return BookAccessStatus(
          available = available,
          startDate = startDate,
          expiryDate = expiryDate,
          bookProduct = bookProduct,
          bookSponsor = bookSponsor)
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<BookAccessStatus> = this.constructorRef ?:
          BookAccessStatus::class.java.getDeclaredConstructor(Boolean::class.javaObjectType,
          String::class.java, String::class.java, BookProduct::class.java, BookSponsor::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // The mask tells the defaults constructor which arguments to replace. With only available
      // and startDate present, the mask is 0xfffffffc, so the other three take their null
      // defaults. An absent available becomes false rather than null.
      return localConstructor.newInstance(available, startDate, expiryDate, bookProduct, bookSponsor,
          mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: BookAccessStatus?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("available")
    // Each field is written even when null, and the null is handed to its delegate adapter.
    availableAdapter.toJson(writer, value_.available)
    writer.name("startDate")
    stringAdapter.toJson(writer, value_.startDate)
    writer.name("expiryDate")
    stringAdapter.toJson(writer, value_.expiryDate)
    writer.name("bookProduct")
    bookProductAdapter.toJson(writer, value_.bookProduct)
    writer.name("bookSponsor")
    bookSponsorAdapter.toJson(writer, value_.bookSponsor)
    writer.endObject()
  }
}
