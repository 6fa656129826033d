/*
 * Converts ResponseError to and from a JSON object with the keys code and description, both
 * required and non-null. Unknown keys are skipped, and the object is built only after the whole
 * JSON object has been read.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class ResponseErrorJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ResponseError>() {
  private val options: JsonReader.Options = JsonReader.Options.of("code", "description")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java,
      emptySet(), "code")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "description")

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("ResponseError").append(')') }

  override fun fromJson(reader: JsonReader): ResponseError {
    var code: Int? = null
    var description: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null for code or description is rejected at once rather than treated as
        // absent.
        0 -> code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
        1 -> description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description",
            "description", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared reaches this point as null and is reported as a missing property.
    return ResponseError(
        code = code ?: throw Util.missingProperty("code", "code", reader),
        description = description ?: throw Util.missingProperty("description", "description",
            reader)
    )
  }

  /**
   * Both keys are always written, code first. A null value throws instead of writing JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: ResponseError?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    intAdapter.toJson(writer, value_.code)
    writer.name("description")
    stringAdapter.toJson(writer, value_.description)
    writer.endObject()
  }
}
