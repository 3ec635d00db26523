/*
 * Converts Document.Format.Area, a rectangle of four doubles, to and from a JSON object. All four
 * coordinates are required: fromJson rejects a null value, and after consuming the whole object it
 * throws if any of them never appeared. Unknown keys are skipped, and a repeated key keeps its
 * last value.
 */
package com.evsanor.pressreader.android.publications.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

internal class Document_Format_AreaJsonAdapter(moshi: Moshi) :
    JsonAdapter<Document.Format.Area>() {
  private val options: JsonReader.Options = JsonReader.Options.of("x", "y", "width", "height")

  /**
   * One double adapter serves all four properties; the name passed is only used when reporting a
   * lookup failure.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
      "x")

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("Document.Format.Area").append(")") }

  override fun fromJson(reader: JsonReader): Document.Format.Area {
    var x: Double? = null
    var y: Double? = null
    var width: Double? = null
    var height: Double? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null here is an error rather than a missing value, since Area has no optional
        // fields.
        0 -> x = doubleAdapter.fromJson(reader) ?: throw unexpectedNull("x", "x", reader)
        1 -> y = doubleAdapter.fromJson(reader) ?: throw unexpectedNull("y", "y", reader)
        2 -> width = doubleAdapter.fromJson(reader) ?: throw unexpectedNull("width", "width",
            reader)
        3 -> height = doubleAdapter.fromJson(reader) ?: throw unexpectedNull("height", "height",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The checks run in declaration order, so {"x":0.5,"y":1,"width":2} reports height as missing,
    // and y would have been read as 1.0.
    return Document.Format.Area(
        x = x ?: throw missingProperty("x", "x", reader),
        y = y ?: throw missingProperty("y", "y", reader),
        width = width ?: throw missingProperty("width", "width", reader),
        height = height ?: throw missingProperty("height", "height", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: Document.Format.Area?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("x")
    doubleAdapter.toJson(writer, value_.x)
    writer.name("y")
    doubleAdapter.toJson(writer, value_.y)
    writer.name("width")
    doubleAdapter.toJson(writer, value_.width)
    writer.name("height")
    doubleAdapter.toJson(writer, value_.height)
    writer.endObject()
  }
}
