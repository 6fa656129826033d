/*
 * Converts a SingleDataResponse to and from a JSON object with a required header and an optional
 * data value. The Data type comes from the single type argument Moshi passes in. The header goes
 * through the ResponseHeader adapter and data through the adapter resolved for that type argument.
 * Unknown keys are skipped.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Type

internal class SingleDataResponseJsonAdapter<Data>(
  moshi: Moshi,
  types: Array<out Type>
) : JsonAdapter<SingleDataResponse<out Data?>>() {
  init {
    // Only one type argument, the one for Data, is accepted; any other count fails at
    // construction.
    require(types.size == 1) {
      "TypeVariable mismatch: Expecting 1 type for generic type variables [Data], but received ${types.size}"
    }
  }

  private val options: JsonReader.Options = JsonReader.Options.of("header", "data")

  private val responseHeaderAdapter: JsonAdapter<ResponseHeader> =
      moshi.adapter(ResponseHeader::class.java, emptySet(), "header")

  /**
   * The adapter is resolved from the runtime type argument, so the data field can be any type
   * Moshi can adapt.
   */
  private val nullableDataNullableAnyAdapter: JsonAdapter<Data?> = moshi.adapter(types[0],
      emptySet(), "data")

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("SingleDataResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): SingleDataResponse<Data?> {
    var header_: ResponseHeader? = null
    var data: Data? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // A null header throws at once, while a missing header throws only after the object has
        // been read.
        0 -> header_ = responseHeaderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("header_",
            "header", reader)
        // An absent data key and an explicit null both leave data as null without an error.
        1 -> data = nullableDataNullableAnyAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    return SingleDataResponse<Data?>(
        header = header_ ?: throw Util.missingProperty("header_", "header", reader),
        data = data
    )
  }

  override fun toJson(writer: JsonWriter, value: SingleDataResponse<out Data?>?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("header")
    responseHeaderAdapter.toJson(writer, value.header)
    writer.name("data")
    // The data key is written even when the value is null.
    nullableDataNullableAnyAdapter.toJson(writer, value.data)
    writer.endObject()
  }
}
