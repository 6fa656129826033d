/*
 * Converts AdMetadata to and from a JSON object keyed start, end, type, provider and url, passing
 * each value to a Moshi adapter for Int, AdContentPosition or String. fromJson accepts the keys in
 * any order and skips unknown ones. It builds the object only when all five keys are present and
 * non-null. toJson writes the five keys in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AdMetadataJsonAdapter(moshi: Moshi) : JsonAdapter<AdMetadata>() {
  /**
   * selectName returns the index of the matched name here, so this order decides which when branch
   * in fromJson handles each key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("start", "end", "type", "provider",
      "url")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "start")

  /**
   * Type values are read and written through the names annotated on AdContentPosition, such as
   * preroll.
   */
  private val adContentPositionAdapter: JsonAdapter<AdContentPosition> =
      moshi.adapter(AdContentPosition::class.java, emptySet(), "type")

  /**
   * Shared by provider and url.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "provider")

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("AdMetadata").append(')') }

  override fun fromJson(reader: JsonReader): AdMetadata {
    var start: Int? = null
    var end: Int? = null
    var type: AdContentPosition? = null
    var provider: String? = null
    var url: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // An unrecognized key and its value, whatever its shape, are consumed and ignored.
          reader.skipName()
          reader.skipValue()
        }
        // A JSON null throws unexpectedNull at once, rather than leaving start unset to be
        // reported later as missing.
        0 -> start = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("start", "start",
            reader)
        1 -> end = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("end", "end", reader)
        2 -> type = adContentPositionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
            "type", reader)
        3 -> provider = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("provider",
            "provider", reader)
        4 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url", reader)
      }
    }
    reader.endObject()
    // Every field is required; the absent keys are checked in parameter order, so the first
    // missing one is the one named in the missingProperty error.
    return AdMetadata(start ?: throw Util.missingProperty("start", "start", reader), end ?: throw
        Util.missingProperty("end", "end", reader), type ?: throw Util.missingProperty("type",
        "type", reader), provider ?: throw Util.missingProperty("provider", "provider",
        reader), url ?: throw Util.missingProperty("url", "url", reader))
  }

  override fun toJson(writer: JsonWriter, value_: AdMetadata?) {
    // Null values are refused here, so callers that need them must wrap the adapter with nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("start")
    intAdapter.toJson(writer, value_.start)
    writer.name("end")
    intAdapter.toJson(writer, value_.end)
    writer.name("type")
    adContentPositionAdapter.toJson(writer, value_.type)
    writer.name("provider")
    stringAdapter.toJson(writer, value_.provider)
    writer.name("url")
    stringAdapter.toJson(writer, value_.url)
    writer.endObject()
  }
}
