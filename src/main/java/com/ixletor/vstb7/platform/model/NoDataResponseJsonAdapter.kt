/*
 * Reads and writes NoDataResponse as a JSON object with a single "header" key, passing its value
 * through the ResponseHeader adapter taken from Moshi. Reading accepts any key order, skips every
 * other key, and fails if header is absent or null; writing emits only the header.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("unused")
class NoDataResponseJsonAdapter(moshi: Moshi) : JsonAdapter<NoDataResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("header")

    private val responseHeaderAdapter: JsonAdapter<ResponseHeader> =
        moshi.adapter(ResponseHeader::class.java, emptySet(), "header")

    override fun fromJson(reader: JsonReader): NoDataResponse {
        reader.beginObject()
        var header: ResponseHeader? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null fails here, while a key that never appears fails later
                    // at construction with missingProperty.
                    header = responseHeaderAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "header_", "header", reader
                    )
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absence is checked only after the whole object is consumed; a repeated header key keeps
        // the last value.
        return NoDataResponse(header ?: throw Util.missingProperty("header_", "header", reader))
    }

    override fun toJson(writer: JsonWriter, value: NoDataResponse?) {
        // A null value throws instead of writing JSON null.
        if (value == null) {
            throw NullPointerException(
                    "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }

        writer.beginObject()
        writer.name("header")
        responseHeaderAdapter.toJson(writer, value.header)
        writer.endObject()
    }

    /**
     * Capacity 36 equals the built string's length, 21 + 14 + 1 characters.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("NoDataResponse").append(')')
    }
}
