/*
 * Reads and writes Document.Thumbnail JSON with Moshi. fromJson matches each name against options
 * by index and skips unknown names. It replaces a missing or null width or height with 0, the same
 * defaults the data class uses. toJson writes all three fields, including a null imageId, and
 * throws on a null thumbnail.
 */
package com.evsanor.pressreader.android.publications.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class Document_ThumbnailJsonAdapter(moshi: Moshi) : JsonAdapter<Document.Thumbnail>() {
  /**
   * The index order here is the order the when branches in fromJson expect: 0 imageId, 1 width, 2
   * height.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("imageId", "width", "height")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "imageId")

  /**
   * The nullable Int adapter lets an explicit JSON null read as null, which fromJson then turns
   * into 0.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "width")

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("Document.Thumbnail").append(")") }

  override fun fromJson(reader: JsonReader): Document.Thumbnail {
    var imageId: String? = null
    var width: Int? = null
    var height: Int? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> imageId = nullableStringAdapter.fromJson(reader)
        1 -> width = nullableIntAdapter.fromJson(reader)
        2 -> height = nullableIntAdapter.fromJson(reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Document.Thumbnail(
        imageId = imageId,
        width = width ?: 0,
        height = height ?: 0
    )
  }

  override fun toJson(writer: JsonWriter, value_: Document.Thumbnail?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("imageId")
    nullableStringAdapter.toJson(writer, value_.imageId)
    writer.name("width")
    nullableIntAdapter.toJson(writer, value_.width)
    writer.name("height")
    nullableIntAdapter.toJson(writer, value_.height)
    writer.endObject()
  }
}
