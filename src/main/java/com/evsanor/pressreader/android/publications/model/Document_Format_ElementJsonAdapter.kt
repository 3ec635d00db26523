/*
 * Converts Document.Format.Element, a url, a type and a list of areas, to and from a JSON object.
 * The area list is read and written by the list adapter Moshi builds for Area, so each entry is
 * handled by whatever Area adapter that Moshi instance supplies. All three properties are required
 * and none may be null, while unknown keys are skipped.
 */
package com.evsanor.pressreader.android.publications.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

internal class Document_Format_ElementJsonAdapter(moshi: Moshi) :
    JsonAdapter<Document.Format.Element>() {
  private val options: JsonReader.Options = JsonReader.Options.of("url", "type", "areas")

  /**
   * Shared by url and type; both must be JSON strings.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "url")

  private val listOfAreaAdapter: JsonAdapter<List<Document.Format.Area>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Document.Format.Area::class.java),
          emptySet(), "areas")

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("Document.Format.Element").append(")") }

  override fun fromJson(reader: JsonReader): Document.Format.Element {
    var url: String? = null
    var type: String? = null
    var areas: List<Document.Format.Area>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> url = stringAdapter.fromJson(reader) ?: throw unexpectedNull("url", "url", reader)
        1 -> type = stringAdapter.fromJson(reader) ?: throw unexpectedNull("type", "type", reader)
        // An empty array is accepted and gives an empty list; only null or an absent key fails.
        2 -> areas = listOfAreaAdapter.fromJson(reader) ?: throw unexpectedNull("areas", "areas",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The missing-property checks run after endObject, so the whole object has been consumed
    // before an error is raised.
    return Document.Format.Element(
        url = url ?: throw missingProperty("url", "url", reader),
        type = type ?: throw missingProperty("type", "type", reader),
        areas = areas ?: throw missingProperty("areas", "areas", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: Document.Format.Element?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // The output always contains all three names, because none of the values can be null.
    writer.beginObject()
    writer.name("url")
    stringAdapter.toJson(writer, value_.url)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("areas")
    listOfAreaAdapter.toJson(writer, value_.areas)
    writer.endObject()
  }
}
