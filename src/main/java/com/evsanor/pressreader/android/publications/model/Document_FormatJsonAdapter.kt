/*
 * Converts Document.Format to and from a JSON object, reading its page list through the list
 * adapter Moshi builds for Page. Every property is optional: fromJson never throws for a missing
 * or null key and leaves that property null, and unknown keys are skipped. toJson writes the four
 * properties in order and passes nulls to the delegates, so whether a null pair appears in the
 * output depends on the writer's null-serialization setting.
 */
package com.evsanor.pressreader.android.publications.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal class Document_FormatJsonAdapter(moshi: Moshi) : JsonAdapter<Document.Format>() {
  /**
   * Name order fixes the selectName index that the when in fromJson relies on.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("contentType", "contentId",
      "contentLength", "pages")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "contentType")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "contentLength")

  private val nullableListOfNullablePageAdapter: JsonAdapter<List<Document.Format.Page>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Document.Format.Page::class.java),
          emptySet(), "pages")

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("Document.Format").append(")") }

  override fun fromJson(reader: JsonReader): Document.Format {
    var contentType: String? = null
    var contentId: String? = null
    var contentLength: Int? = null
    var pages: List<Document.Format.Page>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> contentType = nullableStringAdapter.fromJson(reader)
        1 -> contentId = nullableStringAdapter.fromJson(reader)
        // contentLength uses the boxed Int adapter, so JSON null is accepted as null, but a
        // fractional number such as 1.5 is rejected by the reader.
        2 -> contentLength = nullableIntAdapter.fromJson(reader)
        3 -> pages = nullableListOfNullablePageAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // endObject consumes the closing brace, leaving the reader positioned for whatever follows
    // this object, such as the next list entry.
    reader.endObject()
    return Document.Format(
        contentType = contentType,
        contentId = contentId,
        contentLength = contentLength,
        pages = pages
    )
  }

  override fun toJson(writer: JsonWriter, value_: Document.Format?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("contentType")
    nullableStringAdapter.toJson(writer, value_.contentType)
    writer.name("contentId")
    nullableStringAdapter.toJson(writer, value_.contentId)
    writer.name("contentLength")
    nullableIntAdapter.toJson(writer, value_.contentLength)
    writer.name("pages")
    nullableListOfNullablePageAdapter.toJson(writer, value_.pages)
    writer.endObject()
  }
}
