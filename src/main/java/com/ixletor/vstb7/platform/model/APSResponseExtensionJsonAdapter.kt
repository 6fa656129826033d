/*
 * Reads and writes APSResponseExtension as a JSON object with two string lists. Both keys are
 * required and neither may be null, so there is no defaults constructor or bitmask. Unknown keys
 * are skipped, and output always lists "amznregion" before "amznbrmId".
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class APSResponseExtensionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<APSResponseExtension>() {
    private val options: JsonReader.Options = JsonReader.Options.of("amznregion",
            "amznbrmId")

    /**
     * One List<String> adapter serves both fields, since both have the same type.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
                          "regions")

    public override fun toString(): String = "GeneratedJsonAdapter(APSResponseExtension)"

    public override fun fromJson(reader: JsonReader): APSResponseExtension {
        var regions: List<String>? = null
        var brmIDs: List<String>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // A JSON null for either list throws at once, naming both the property and the
                // JSON key.
                0 -> regions = listOfStringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("regions", "amznregion", reader)
                1 -> brmIDs = listOfStringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("brmIDs", "amznbrmId", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key never seen leaves its variable null and fails here; for example
        // {"amznregion":["x"]} throws missingProperty for brmIDs.
        return APSResponseExtension(
                regions ?: throw Util.missingProperty("regions", "amznregion", reader),
                brmIDs ?: throw Util.missingProperty("brmIDs", "amznbrmId", reader)
        )
    }

    public override fun toJson(writer: JsonWriter, value_: APSResponseExtension?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("amznregion")
        listOfStringAdapter.toJson(writer, value_.regions)
        writer.name("amznbrmId")
        listOfStringAdapter.toJson(writer, value_.brmIDs)
        writer.endObject()
    }
}
