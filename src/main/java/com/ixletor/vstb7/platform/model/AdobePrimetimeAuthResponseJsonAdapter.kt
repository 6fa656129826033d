/*
 * Converts AdobePrimetimeAuthResponse to and from a JSON object with the keys token and
 * expires_in. fromJson accepts the keys in any order and tracks in a bit mask whether expires_in
 * appeared. It then calls the plain constructor or a cached reflective defaults constructor.
 * toJson always writes both keys.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class AdobePrimetimeAuthResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<AdobePrimetimeAuthResponse>() {
        /**
         * Index 0 is token and index 1 is expires_in, matching the when branches below.
         */
        private val options: JsonReader.Options = JsonReader.Options.of("token",
                "expires_in")

        private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
                emptySet(), "token")

        private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
                emptySet(), "tokenExpiryInSeconds")

        /**
         * Looked up the first time a response lacks expires_in, then reused for later reads.
         */
        @Volatile
        private var constructorRef: Constructor<AdobePrimetimeAuthResponse>? = null

        override fun toString(): String =
                buildString(48) {
                    append("GeneratedJsonAdapter(").append("AdobePrimetimeAuthResponse")
                            .append(')')
                }

        override fun fromJson(reader: JsonReader): AdobePrimetimeAuthResponse {
            var token: String? = null
            var tokenExpiryInSeconds: String? = null
            // Only bit 1, for expires_in, is ever cleared; token is required and isn't tracked in
            // the mask.
            var mask = -1

            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(options)) {
                    -1 -> {
                        reader.skipName()
                        reader.skipValue()
                    }
                    // A null token in the JSON fails at once, while an absent token fails only
                    // after endObject.
                    0 -> token = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("token", "token", reader)
                    1 -> {
                        tokenExpiryInSeconds = nullableStringAdapter.fromJson(reader)
                        mask = mask and 0xfffffffd.toInt()
                    }
                }
            }
            reader.endObject()
            // Equality means expires_in was present, even as null, so both values go straight to
            // the constructor.
            return if (mask == 0xfffffffd.toInt()) {
                AdobePrimetimeAuthResponse(
                     token = token ?: throw Util.missingProperty("token", "token", reader),
                     tokenExpiryInSeconds = tokenExpiryInSeconds
                )
            } else {
                // If bit 1 is still set, the constructor applies the declared default of null for
                // tokenExpiryInSeconds. The parameters are token, tokenExpiryInSeconds, the mask
                // and the marker.
                val localConstructor: Constructor<AdobePrimetimeAuthResponse> =
                        this.constructorRef ?:
                        AdobePrimetimeAuthResponse::class.java.getDeclaredConstructor(String::class.java,
                                String::class.java, Int::class.javaPrimitiveType,
                                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
                localConstructor.newInstance(
                    token ?: throw Util.missingProperty("token", "token", reader),
                     tokenExpiryInSeconds,
                     mask,
                     /* DefaultConstructorMarker */ null)
            }
        }

        override fun toJson(writer: JsonWriter, value_: AdobePrimetimeAuthResponse?) {
            if (value_ == null) {
                throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
            }
            writer.beginObject()
            writer.name("token")
            stringAdapter.toJson(writer, value_.token)
            // The expiry is written back as the same string it was read as, with no numeric
            // conversion.
            writer.name("expires_in")
            nullableStringAdapter.toJson(writer, value_.tokenExpiryInSeconds)
            writer.endObject()
        }
    }
