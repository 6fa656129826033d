/*
 * Converts between JSON objects and Header values. fromJson collects six fields by matching names
 * against options and rejects null for every field except errors. It then requires the five
 * non-list fields before building the Header. toJson writes all six keys in a fixed order. The
 * keys system_time and tracking_id map to systemTime and trackingId, and errors is handled by a
 * list adapter that relies on Moshi's adapter for ErrorDetail.
 */
package com.ixletor.vstb7.http

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class HeaderJsonAdapter(moshi: Moshi) : JsonAdapter<Header>() {
  /**
   * Positions here are the indices that selectName returns, so 3 means system_time and 4 means
   * tracking_id in the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("source", "code", "message",
      "system_time", "tracking_id", "errors")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "source")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "code")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "systemTime")

  private val nullableListOfErrorDetailAdapter: JsonAdapter<List<ErrorDetail>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ErrorDetail::class.java),
      emptySet(), "errors")

  override fun toString(): String {
    return "GeneratedJsonAdapter(Header)"
  }

  public override fun fromJson(reader: JsonReader): com.ixletor.vstb7.http.Header {
    var source: String? = null
    var code: Int? = null
    var message: String? = null
    var systemTime: Long? = null
    var trackingId: String? = null
    var errors: List<ErrorDetail>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> source = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("source", "source",
            reader)
        1 -> code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
        2 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
            "message", reader)
        // Both the Kotlin name and the JSON key are passed so that the error can cite each, for
        // example systemTime and system_time.
        3 -> systemTime = longAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("systemTime", "system_time", reader)
        4 -> trackingId = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("trackingId", "tracking_id", reader)
        // Unlike the other fields, errors has no null check and is not required at build time, so
        // {"errors":null} and an absent key both give a null list.
        5 -> errors = nullableListOfErrorDetailAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Five fields must be present; for example, input without tracking_id throws a
    // missing-property error that names trackingId and tracking_id.
    return Header(
        source = source ?: throw Util.missingProperty("source", "source", reader),
        code = code ?: throw Util.missingProperty("code", "code", reader),
        message = message ?: throw Util.missingProperty("message", "message", reader),
        systemTime = systemTime ?: throw Util.missingProperty("systemTime", "system_time", reader),
        trackingId = trackingId ?: throw Util.missingProperty("trackingId", "tracking_id", reader),
        errors = errors
    )
  }

  public override fun toJson(writer: JsonWriter, value_: com.ixletor.vstb7.http.Header?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("source")
    stringAdapter.toJson(writer, value_.source)
    writer.name("code")
    intAdapter.toJson(writer, value_.code)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.name("system_time")
    longAdapter.toJson(writer, value_.systemTime)
    writer.name("tracking_id")
    stringAdapter.toJson(writer, value_.trackingId)
    // errors is always handed to the list adapter, even when it is null.
    writer.name("errors")
    nullableListOfErrorDetailAdapter.toJson(writer, value_.errors)
    writer.endObject()
  }
}
