/*
 * Converts between JSON objects and EdgeServiceProxyError values with Moshi. fromJson walks the
 * object's names and matches each against options to pick which field to fill, then builds the
 * value once all four fields are present. toJson writes the same four keys back in a fixed order.
 * Both directions share the string and int adapters, which are resolved once from the Moshi
 * instance at construction.
 */
package com.ixletor.vstb7.http

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class EdgeServiceProxyErrorJsonAdapter(moshi: Moshi) : JsonAdapter<EdgeServiceProxyError>() {
  /**
   * Positions here are the indices that selectName returns and that the when branches in fromJson
   * use: 0 is code, 1 is errorCode, 2 is type and 3 is message.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "errorCode", "type",
      "message")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "code")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "errorCode")

  override fun toString(): String {
    return "GeneratedJsonAdapter(EdgeServiceProxyError)"
  }

  public override fun fromJson(reader: JsonReader): com.ixletor.vstb7.http.EdgeServiceProxyError {
    var code: String? = null
    var errorCode: Int? = null
    var type: String? = null
    var message: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, so the last occurrence wins, while an
      // explicit JSON null for any field throws instead of clearing it.
      when (reader.selectName(options)) {
        0 -> code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code",
            reader)
        1 -> errorCode = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("errorCode",
            "errorCode", reader)
        2 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        3 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
            "message", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If any of the four keys never appeared in the input, this throws, so partial objects are
    // rejected rather than filled with defaults.
    return EdgeServiceProxyError(
        code = code ?: throw Util.missingProperty("code", "code", reader),
        errorCode = errorCode ?: throw Util.missingProperty("errorCode", "errorCode", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        message = message ?: throw Util.missingProperty("message", "message", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: com.ixletor.vstb7.http.EdgeServiceProxyError?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    stringAdapter.toJson(writer, value_.code)
    writer.name("errorCode")
    intAdapter.toJson(writer, value_.errorCode)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }
}
