/*
 * Converts APSSeatBid to and from a JSON object whose single "bid" key carries a list of APSBid.
 * Each list element is read and written by the APSBid adapter that Moshi resolves.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class APSSeatBidJsonAdapter(
    moshi: Moshi
) : JsonAdapter<APSSeatBid>() {
    private val options: JsonReader.Options = JsonReader.Options.of("bid")

    /**
     * Built once per adapter from Moshi so each element goes through the APSBid adapter.
     */
    private val listOfAPSBidAdapter: JsonAdapter<List<APSBid>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, APSBid::class.java),
            emptySet(), "bids")

    public override fun toString(): String = "GeneratedJsonAdapter(APSSeatBid)"

    public override fun fromJson(reader: JsonReader): APSSeatBid {
        var bids: List<APSBid>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> bids = listOfAPSBidAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("bids", "bid", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Both an absent "bid" key and a JSON null fail; an empty array gives an empty list.
        return APSSeatBid(bids ?: throw Util.missingProperty("bids", "bid", reader))
    }

    public override fun toJson(writer: JsonWriter, value_: APSSeatBid?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("bid")
        listOfAPSBidAdapter.toJson(writer, value_.bids)
        writer.endObject()
    }
}
