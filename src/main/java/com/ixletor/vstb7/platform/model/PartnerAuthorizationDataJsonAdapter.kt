/*
 * Maps PartnerAuthorizationData to and from a JSON object keyed contentId, deeplinkUrl and
 * deeplinkToken. One non-null String adapter serves both required fields and a nullable one serves
 * the token. fromJson gathers values into locals in any key order and builds the object after the
 * closing brace, so an absent or null required field fails, while an absent or null token becomes
 * null. toJson always writes all three names; whether a null token appears depends on the writer's
 * serializeNulls setting.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("unused")
class PartnerAuthorizationDataJsonAdapter(moshi: Moshi) :
    JsonAdapter<PartnerAuthorizationData>() {
    /**
     * Order fixes indexes 0, 1 and 2 used in the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("contentId",
            "deeplinkUrl",
            "deeplinkToken")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "contentID")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "deeplinkToken")

    override fun fromJson(reader: JsonReader): PartnerAuthorizationData {
        reader.beginObject()
        var contentID: String? = null
        var deeplinkURL: String? = null
        var deeplinkToken: String? = null
        // Each key assignment overwrites, so a repeated key keeps its last value.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for a required key throws, naming both the property and the JSON
                    // key.
                    contentID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "contentID",
                            "contentId", reader)
                }
                1 -> {
                    deeplinkURL = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "deeplinkURL",
                            "deeplinkUrl", reader)
                }
                // No null check: a JSON null leaves the token null.
                2 -> deeplinkToken = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required fields are checked only after endObject, once every key has been seen.
        return PartnerAuthorizationData(
            contentID = contentID ?: throw Util.missingProperty("contentID", "contentId", reader),
            deeplinkURL = deeplinkURL ?: throw Util.missingProperty("deeplinkURL", "deeplinkUrl",
                    reader),
            deeplinkToken = deeplinkToken
        )
    }

    override fun toJson(writer: JsonWriter, value: PartnerAuthorizationData?) {
        // A null value throws instead of writing JSON null.
        if (value == null) {
            throw NullPointerException(
                    "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }

        writer.beginObject()
        writer.name("contentId")
        stringAdapter.toJson(writer, value.contentID)
        writer.name("deeplinkUrl")
        stringAdapter.toJson(writer, value.deeplinkURL)
        writer.name("deeplinkToken")
        nullableStringAdapter.toJson(writer, value.deeplinkToken)
        writer.endObject()
    }

    /**
     * Capacity 46 equals the built string's length, 21 + 24 + 1 characters.
     */
    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("PartnerAuthorizationData").append(')')
    }
}
