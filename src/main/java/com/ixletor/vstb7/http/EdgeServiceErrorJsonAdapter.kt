/*
 * Reads and writes EdgeServiceError as a JSON object with a single required header key, passing
 * its contents to Moshi's adapter for Header. Reading fails instead of returning a partial object:
 * a null header and an absent header both throw, each with its own error.
 */
package com.ixletor.vstb7.http

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/** Moshi [JsonAdapter] implementation for [EdgeServiceError]. */
internal class EdgeServiceErrorJsonAdapter(moshi: Moshi) : JsonAdapter<EdgeServiceError>() {
    private val options: JsonReader.Options = JsonReader.Options.of("header")

    private val headerAdapter: JsonAdapter<Header> =
        moshi.adapter(Header::class.java, emptySet(), "header")

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("EdgeServiceError").append(')')
    }

    override fun fromJson(reader: JsonReader): EdgeServiceError {
        reader.beginObject()
        var header: Header? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for header throws at once through Util.unexpectedNull instead of
                // being stored.
                0 -> header = headerAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("header_", "header", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are dropped together with their values, so extra fields in an
                    // error body do not make parsing fail.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // header is still null here only when the key never appeared, and Util.missingProperty
        // then throws.
        return EdgeServiceError(
            header = header ?: throw Util.missingProperty("header_", "header", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: EdgeServiceError?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("header")
        headerAdapter.toJson(writer, value_.header)
        writer.endObject()
    }
}
