/*
 * Converts Document.Format.Page to and from a JSON object. pageNumber, width and height are
 * required integers, while imageId and the element list may be null or absent. The element list
 * goes through the list adapter Moshi builds for Element, so each entry is read by the Element
 * adapter that Moshi instance supplies. Unknown keys are skipped, and a repeated key keeps its
 * last value.
 */
package com.evsanor.pressreader.android.publications.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

internal class Document_Format_PageJsonAdapter(moshi: Moshi) :
    JsonAdapter<Document.Format.Page>() {
  private val options: JsonReader.Options = JsonReader.Options.of("pageNumber", "width", "height",
      "imageId", "elements")

  /**
   * Int::class.java is the primitive int type, which gives a non-null adapter shared by
   * pageNumber, width and height; a JSON number that is not a whole integer, such as 10.5, fails
   * when read.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "pageNumber")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "imageId")

  private val nullableListOfElementAdapter: JsonAdapter<List<Document.Format.Element>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Document.Format.Element::class.java),
          emptySet(), "elements")

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("Document.Format.Page").append(")") }

  override fun fromJson(reader: JsonReader): Document.Format.Page {
    var pageNumber: Int? = null
    var width: Int? = null
    var height: Int? = null
    var imageId: String? = null
    var elements: List<Document.Format.Element>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A null or missing dimension throws, but imageId and elements fall back to null.
        0 -> pageNumber = intAdapter.fromJson(reader) ?: throw unexpectedNull("pageNumber",
            "pageNumber", reader)
        1 -> width = intAdapter.fromJson(reader) ?: throw unexpectedNull("width", "width",
            reader)
        2 -> height = intAdapter.fromJson(reader) ?: throw unexpectedNull("height", "height",
            reader)
        3 -> imageId = nullableStringAdapter.fromJson(reader)
        4 -> elements = nullableListOfElementAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For {"pageNumber":3,"width":800,"height":1200} the Page has no image id, and elements is
    // null rather than an empty list.
    return Document.Format.Page(
        pageNumber = pageNumber ?: throw missingProperty("pageNumber", "pageNumber", reader),
        width = width ?: throw missingProperty("width", "width", reader),
        height = height ?: throw missingProperty("height", "height", reader),
        imageId = imageId,
        elements = elements
    )
  }

  override fun toJson(writer: JsonWriter, value_: Document.Format.Page?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("pageNumber")
    intAdapter.toJson(writer, value_.pageNumber)
    writer.name("width")
    intAdapter.toJson(writer, value_.width)
    writer.name("height")
    intAdapter.toJson(writer, value_.height)
    writer.name("imageId")
    nullableStringAdapter.toJson(writer, value_.imageId)
    writer.name("elements")
    nullableListOfElementAdapter.toJson(writer, value_.elements)
    writer.endObject()
  }
}
