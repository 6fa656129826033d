/*
 * Reads and writes DataOnlyResponse as JSON with Moshi, passing the data object to the
 * CustomEventBlacklistFilter adapter. Unknown keys are skipped. Unlike the filter itself, the data
 * key has no default, so the adapter rejects input that lacks it or sets it to null.
 */
package com.ixletor.vstb7.analytics.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class DataOnlyResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DataOnlyResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("data")

    private val customEventBlacklistFilterAdapter: JsonAdapter<CustomEventBlacklistFilter> =
        moshi.adapter(CustomEventBlacklistFilter::class.java, emptySet(), "data")

    public override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("DataOnlyResponse").append(')')
    }

    public override fun fromJson(reader: JsonReader): DataOnlyResponse {
        var data_: CustomEventBlacklistFilter? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null under data throws a JsonDataException at once.
                0 -> data_ = customEventBlacklistFilterAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data_",
                    "data",
                    reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and the value keeps the reader aligned on the next
                    // key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If data never appeared, a JsonDataException for the missing property is thrown, for
        // example for the body {}.
        return DataOnlyResponse(
            data = data_ ?: throw Util.missingProperty("data_", "data", reader)
        )
    }

    public override fun toJson(writer: JsonWriter, value_: DataOnlyResponse?) {
        // Writing a null response fails; callers must wrap the adapter with nullSafe.
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("data")
        customEventBlacklistFilterAdapter.toJson(writer, value_.data)
        writer.endObject()
    }
}
