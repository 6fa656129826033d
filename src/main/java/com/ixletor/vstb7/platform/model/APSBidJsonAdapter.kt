/*
 * Converts APSBid objects to and from a JSON object with keys ext and impid, both required and
 * non-null. The two values are handled by an APSBidExtension adapter and a String adapter taken
 * from the Moshi instance in the constructor. fromJson accepts the keys in any order and skips
 * unknown ones, and toJson writes ext first and then impid.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
class APSBidJsonAdapter(moshi: Moshi) : JsonAdapter<APSBid>() {
    /**
     * The index returned by selectName follows this list: 0 is ext, stored as bidExtension, and 1
     * is impid, stored as impID.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ext", "impid")

    private val aPSBidExtensionAdapter: JsonAdapter<APSBidExtension> = moshi.adapter(APSBidExtension::
            class.java, emptySet(), "bidExtension")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "impID")

    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("APSBid").append(')')
    }

    override fun fromJson(reader: JsonReader): APSBid {
        reader.beginObject()
        var bidExtension: APSBidExtension? = null
        var impID: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A null value for either key throws unexpectedNull here, naming both the
                    // property and its JSON key.
                    bidExtension = aPSBidExtensionAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("bidExtension", "ext", reader)
                }
                1 -> {
                    impID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("impID",
                            "impid", reader)
                }
            }
        }
        reader.endObject()
        // If a key never appeared, missingProperty throws after endObject; with both keys absent,
        // the error names bidExtension because it is checked first.
        return APSBid(
            bidExtension = bidExtension ?: throw Util.missingProperty("bidExtension", "ext", reader),
            impID = impID ?: throw Util.missingProperty("impID", "impid", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: APSBid?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Writing ext delegates to the nested adapter, which in turn writes the targeting object.
        writer.name("ext")
        aPSBidExtensionAdapter.toJson(writer, value_.bidExtension)
        writer.name("impid")
        stringAdapter.toJson(writer, value_.impID)
        writer.endObject()
    }
}
