/*
 * Reads and writes ClientRegistrationToken as a JSON object with secret, expiry and deviceId
 * members. fromJson walks the object once and routes each recognised key through a shared String
 * adapter or a primitive Long adapter into a nullable local. It builds the token only after
 * endObject, so each of the three keys must appear with a non-null value. toJson writes the same
 * three keys in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ClientRegistrationTokenJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ClientRegistrationToken>() {
    /**
     * The order of the options fixes the indices matched in fromJson: secret is 0, expiry is 1 and
     * deviceId is 2.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("secret", "expiry",
            "deviceId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "jwaSecret")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "expireInSeconds")

    override fun fromJson(reader: JsonReader): ClientRegistrationToken {
        var jwaSecret: String? = null
        // Each local stays null until its key is read, which lets the final constructor call tell
        // a missing key from a present one.
        var expireInSeconds: Long? = null
        var deviceID: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    jwaSecret = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("jwaSecret",
                      "secret", reader)
                }
                1 -> {
                    expireInSeconds = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                      "expireInSeconds", "expiry", reader)
                }
                2 -> {
                    // Both string members reuse the one stringAdapter, so the secret and the
                    // deviceId are parsed the same way.
                    deviceID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceID",
                      "deviceId", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Each missing key fails with both its Kotlin property name and its JSON key; for example,
        // a missing expiry reports expireInSeconds and expiry.
        return ClientRegistrationToken(
                jwaSecret = jwaSecret ?: throw Util.missingProperty("jwaSecret", "secret",
            reader),
                expireInSeconds = expireInSeconds ?: throw Util.missingProperty("expireInSeconds",
            "expiry", reader),
                deviceID = deviceID ?: throw Util.missingProperty("deviceID", "deviceId", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: ClientRegistrationToken?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("secret")
        stringAdapter.toJson(writer, value_.jwaSecret)
        writer.name("expiry")
        longAdapter.toJson(writer, value_.expireInSeconds)
        writer.name("deviceId")
        stringAdapter.toJson(writer, value_.deviceID)
        writer.endObject()
    }

    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("ClientRegistrationToken").append(')')
    }
}
