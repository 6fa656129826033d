/*
 * Converts AnonymousTokenRequest to and from a JSON object whose single member is the deviceId
 * string, using Moshi's name matching and one shared String adapter. Reading requires deviceId to
 * be present and non-null. Writing rejects a null value instead of emitting JSON null.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AnonymousTokenRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AnonymousTokenRequest>() {
    /**
     * Index 0 from selectName maps to deviceId, and -1 means any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("deviceId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "deviceId")

    override fun fromJson(reader: JsonReader): AnonymousTokenRequest {
        var deviceId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null fails here, which is a different error from the
                    // missing-key error raised after endObject.
                    deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId", "deviceId", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If the key appears more than once, the last value read wins.
        return AnonymousTokenRequest(
                deviceId = deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: AnonymousTokenRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("deviceId")
        stringAdapter.toJson(writer, value_.deviceId)
        writer.endObject()
    }

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("AnonymousTokenRequest").append(')')
    }
}
