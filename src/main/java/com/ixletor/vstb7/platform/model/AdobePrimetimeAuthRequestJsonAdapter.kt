/*
 * Converts AdobePrimetimeAuthRequest to and from a JSON object with the keys deviceId, deviceInfo,
 * userId and profileId. fromJson matches each key, decodes its value with one of two string
 * adapters, and uses a bit mask to record which optional keys appeared. The mask then decides
 * between the plain constructor and a reflective defaults constructor, which is looked up once and
 * cached. toJson writes the four keys in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AdobePrimetimeAuthRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<AdobePrimetimeAuthRequest>() {
        /**
         * The key order here sets the index that selectName returns: 0 is deviceId, 1 deviceInfo,
         * 2 userId and 3 profileId, and -1 means no key matched.
         */
        private val options: JsonReader.Options = JsonReader.Options.of("deviceId", "deviceInfo",
                "userId", "profileId")

        private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
                emptySet(), "deviceId")

        private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
                emptySet(), "userId")

        @Volatile
        private var constructorRef: Constructor<AdobePrimetimeAuthRequest>? = null

        override fun toString(): String =
                buildString(47) {
                    append("GeneratedJsonAdapter(").append("AdobePrimetimeAuthRequest")
                            .append(')')
                }

        override fun fromJson(reader: JsonReader): AdobePrimetimeAuthRequest {
            var deviceId: String? = null
            var deviceInfo: String? = null
            var userId: String? = null
            var profileId: String? = null
            // All bits start set, and bits 2 and 3 are cleared when userId and profileId are read,
            // so a bit that is still set marks a parameter that takes its default.
            var mask = -1

            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(options)) {
                    -1 -> {
                        // Unknown keys are dropped together with their values, so extra input
                        // fields don't fail the read.
                        reader.skipName()
                        reader.skipValue()
                    }
                    // An explicit JSON null for a required key fails here, and the error names the
                    // key and the reader's path.
                    0 -> deviceId = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("deviceId", "deviceId", reader)
                    1 -> {
                        deviceInfo = stringAdapter.fromJson(reader)
                                ?: throw Util.unexpectedNull("deviceInfo", "deviceInfo", reader)
                    }
                    2 -> {
                        // A JSON null still counts as present: the bit is cleared, so the
                        // constructor receives null rather than the default.
                        userId = nullableStringAdapter.fromJson(reader)
                        mask = mask and 0xfffffffb.toInt()
                    }
                    3 -> {
                        profileId = nullableStringAdapter.fromJson(reader)
                        mask = mask and 0xfffffff7.toInt()
                    }
                }
            }
            reader.endObject()
            // 0xfffffff3 means both bits 2 and 3 were cleared. A required key that never appeared
            // fails with missingProperty instead.
            return if (mask == 0xfffffff3.toInt()) {
                AdobePrimetimeAuthRequest(
                     deviceId = deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
                     deviceInfo = deviceInfo ?: throw Util.missingProperty("deviceInfo", "deviceInfo", reader),
                     userId = userId,
                     profileId = profileId
                )
            } else {
                // Otherwise the synthetic constructor takes the four values, the mask and a
                // marker. For example, if only userId was read, the mask is 0xfffffffb, bit 3
                // stays set, and profileId gets its default.
                val localConstructor: Constructor<AdobePrimetimeAuthRequest> =
                        this.constructorRef ?:
                        AdobePrimetimeAuthRequest::class.java.getDeclaredConstructor(String::class.java,
                                String::class.java, String::class.java, String::class.java,
                                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                            this.constructorRef = it
                        }
                localConstructor.newInstance(
                    deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
                    deviceInfo ?: throw Util.missingProperty("deviceInfo", "deviceInfo", reader),
                     userId,
                     profileId,
                     mask,
                     /* DefaultConstructorMarker */ null)
            }
        }

        override fun toJson(writer: JsonWriter, value_: AdobePrimetimeAuthRequest?) {
            if (value_ == null) {
                throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
            }
            writer.beginObject()
            writer.name("deviceId")
            stringAdapter.toJson(writer, value_.deviceId)
            writer.name("deviceInfo")
            stringAdapter.toJson(writer, value_.deviceInfo)
            // The optional keys are always named, but whether a null value is actually emitted
            // depends on the writer's serializeNulls setting.
            writer.name("userId")
            nullableStringAdapter.toJson(writer, value_.userId)
            writer.name("profileId")
            nullableStringAdapter.toJson(writer, value_.profileId)
            writer.endObject()
        }
    }
