/*
 * Reads and writes ErrorDetail as a two-key JSON object with code and description, using one Moshi
 * string adapter for both fields.
 */
package com.ixletor.vstb7.http

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class ErrorDetailJsonAdapter(moshi: Moshi) : JsonAdapter<ErrorDetail>() {
  private val options: JsonReader.Options = JsonReader.Options.of("code", "description")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "code")

  override fun toString(): String {
    return "GeneratedJsonAdapter(ErrorDetail)"
  }

  public override fun fromJson(reader: JsonReader): com.ixletor.vstb7.http.ErrorDetail {
    var code: String? = null
    var description: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName yields 0 for code, 1 for description and -1 for any other key. Unknown keys
      // have both name and value skipped, so the reader stays aligned at the next name.
      when (reader.selectName(options)) {
        0 -> code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code",
            reader)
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
    // Both keys must have appeared with non-null strings; for example, {"code":"E1"} alone throws
    // for the missing description.
    return ErrorDetail(
        code = code ?: throw Util.missingProperty("code", "code", reader),
        description = description ?: throw Util.missingProperty("description", "description",
            reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: com.ixletor.vstb7.http.ErrorDetail?) {
    // A null value is refused rather than written as JSON null, so callers that need nulls must
    // use the nullSafe() wrapper of this adapter.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    stringAdapter.toJson(writer, value_.code)
    writer.name("description")
    stringAdapter.toJson(writer, value_.description)
    writer.endObject()
  }
}
