/*
 * Converts APSBidExtension objects to and from a JSON object whose only known key is targeting.
 * Its value is read and written through an APSTargetting adapter taken from the Moshi instance
 * once in the constructor. Other keys are skipped on reading.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
class APSBidExtensionJsonAdapter(moshi: Moshi) : JsonAdapter<APSBidExtension>() {
    private val options: JsonReader.Options = JsonReader.Options.of("targeting")

    private val aPSTargettingAdapter: JsonAdapter<APSTargetting> = moshi.adapter(APSTargetting::
            class.java, emptySet(), "targeting")

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("APSBidExtension").append(')')
    }

    override fun fromJson(reader: JsonReader): APSBidExtension {
        reader.beginObject()
        var targeting: APSTargetting? = null
        while (reader.hasNext()) {
            // selectName gives 0 for targeting and -1 for any other key, whose name and value are
            // then skipped.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for targeting fails here at once, while an absent key fails only
                    // after the object is closed.
                    targeting = aPSTargettingAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("targeting", "targeting", reader)
                }
            }
        }
        reader.endObject()
        return APSBidExtension(
            targeting = targeting ?: throw Util.missingProperty("targeting", "targeting", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: APSBidExtension?) {
        // Only non-null values can be written; a null input throws before anything reaches the
        // writer.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("targeting")
        aPSTargettingAdapter.toJson(writer, value_.targeting)
        writer.endObject()
    }
}
