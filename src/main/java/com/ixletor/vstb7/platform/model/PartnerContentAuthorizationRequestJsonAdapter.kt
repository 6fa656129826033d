/*
 * Converts a PartnerContentAuthorizationRequest to and from one JSON object with Moshi. JSON keys
 * differ from property names: deviceName, deviceId, contentId and contentTypeId hold deviceType,
 * deviceID, contentID and consumptionType, and catalogType keeps its name. fromJson accepts the
 * keys in any order and skips unknown ones, but needs all five keys with non-null values. toJson
 * writes the same five keys in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class PartnerContentAuthorizationRequestJsonAdapter(moshi: Moshi) : JsonAdapter<PartnerContentAuthorizationRequest>() {

    /**
     * Each key's position here is the index selectName returns, so this order must match the 0 to
     * 4 branches in fromJson.
     */
    private val options = JsonReader.Options.of("deviceName", "deviceId", "contentId", "contentTypeId", "catalogType")
    /**
     * This one String adapter serves all four string fields, not only deviceType.
     */
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "deviceType")
    private val consumptionTypeAdapter = moshi.adapter<ConsumptionType>(ConsumptionType::class.java, emptySet(), "consumptionType")

    override fun toString(): String {
        return buildString(56) {
            append("GeneratedJsonAdapter(").append("PartnerContentAuthorizationRequest").append(')')
        }
    }

    /**
     * For example,
     * {"deviceId":"d1","extra":1,"deviceName":"tv","contentId":"c1","contentTypeId":…,"catalogType":"k"}
     * parses: "extra" is skipped and the order of keys does not matter.
     */
    override fun fromJson(reader: JsonReader): PartnerContentAuthorizationRequest {
        var deviceType: String? = null
        var deviceID: String? = null
        var contentID: String? = null
        var consumptionType: ConsumptionType? = null
        var catalogType: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns a key's index in options, or -1 for a key not listed there.
            when (reader.selectName(options)) {
                -1 -> {
                    // Both the unknown name and its value must be consumed, or the next hasNext
                    // and selectName would read from the wrong place.
                    reader.skipName()
                    reader.skipValue()
                }
                // A key present with a JSON null value fails here. A key that never appears is
                // caught after the loop instead.
                0 -> deviceType = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("deviceType", "deviceName", reader)
                1 -> deviceID = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("deviceID", "deviceId", reader)
                2 -> contentID = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("contentID", "contentId", reader)
                3 -> consumptionType = consumptionTypeAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("consumptionType", "contentTypeId", reader)
                4 -> catalogType = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("catalogType", "catalogType", reader)
            }
        }
        reader.endObject()
        // If a key appears twice, the last value read is the one used.
        return PartnerContentAuthorizationRequest(
            deviceType = deviceType ?: throw Util.missingProperty("deviceType", "deviceName", reader),
            deviceID = deviceID ?: throw Util.missingProperty("deviceID", "deviceId", reader),
            contentID = contentID ?: throw Util.missingProperty("contentID", "contentId", reader),
            consumptionType = consumptionType ?: throw Util.missingProperty("consumptionType", "contentTypeId", reader),
            catalogType = catalogType ?: throw Util.missingProperty("catalogType", "catalogType", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: PartnerContentAuthorizationRequest?) {
        if (value_ == null) {
            // A null request is rejected, not written as JSON null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("deviceName")
        stringAdapter.toJson(writer, value_.deviceType)
        writer.name("deviceId")
        stringAdapter.toJson(writer, value_.deviceID)
        writer.name("contentId")
        stringAdapter.toJson(writer, value_.contentID)
        // The consumption type is written under the key contentTypeId, matching branch 3 in
        // fromJson.
        writer.name("contentTypeId")
        consumptionTypeAdapter.toJson(writer, value_.consumptionType)
        writer.name("catalogType")
        stringAdapter.toJson(writer, value_.catalogType)
        writer.endObject()
    }
}
