/*
 * Converts LicenseProvider to and from a JSON object with two required string keys, using one
 * shared string adapter for both. fromJson collects the values in any order and skips unknown
 * keys. It throws on a null value, or, once the object has ended, on a missing key. toJson writes
 * both keys in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Generated [com.squareup.moshi.JsonAdapter] implementation for [LicenseProvider].
 */
class LicenseProviderJsonAdapter(moshi: Moshi) : JsonAdapter<LicenseProvider>() {
    /**
     * Index 0 is "provider" and 1 is "version", matching the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("provider", "version")

    /**
     * Non-null String adapter; it returns null for a JSON null, which fromJson rejects with
     * unexpectedNull.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "provider")

    override fun fromJson(reader: JsonReader): LicenseProvider {
        var provider: String? = null
        var version: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> provider = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("provider", "provider", reader)
                1 -> version = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("version", "version", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return LicenseProvider(
            provider = provider ?: throw Util.missingProperty("provider", "provider", reader),
            version = version ?: throw Util.missingProperty("version", "version", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: LicenseProvider?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("provider")
        stringAdapter.toJson(writer, value_.provider)
        writer.name("version")
        stringAdapter.toJson(writer, value_.version)
        writer.endObject()
    }

    /**
     * Capacity 37 is 21 for "GeneratedJsonAdapter(", 15 for the class name and 1 for the
     * parenthesis.
     */
    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("LicenseProvider").append(')')
    }
}
