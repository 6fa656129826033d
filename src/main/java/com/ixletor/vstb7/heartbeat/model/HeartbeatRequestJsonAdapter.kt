/*
 * Converts HeartbeatRequest to and from JSON with Moshi. fromJson accepts keys in any order,
 * passes each value to a String, nullable Long or nullable String adapter, and records in mask0
 * which optional keys appeared. If all three optional keys appeared, it calls the constructor
 * directly. Otherwise it uses Kotlin's default-argument constructor, found once by reflection and
 * cached in constructorRef, so absent fields take their declared defaults.
 */
package com.ixletor.vstb7.heartbeat.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION")
class HeartbeatRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<HeartbeatRequest>() {
    /**
     * The order of these keys fixes the indices that selectName returns: 0 for deviceId through 4
     * for prid, or -1 when a key is not listed.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("deviceId",
            "itemId",
            "offset",
            "cty",
            "prid")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "deviceId")

    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter<Long?>(Long::class.javaObjectType,
            emptySet(), "offsetMs")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
            emptySet(), "catalogType")

    @Volatile
    private var constructorRef: Constructor<HeartbeatRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(HeartbeatRequest)"

    override fun fromJson(reader: JsonReader): HeartbeatRequest {
        var deviceId: String? = null
        var itemId: String? = null
        var offsetMs: Long? = null
        var catalogType: String? = null
        var primaryContentId: String? = null
        reader.beginObject()
        // All bits start set. Each optional key that is seen clears the bit matching its
        // constructor parameter index (2 offset, 3 cty, 4 prid), so a bit still set means the
        // default is used.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    // deviceId
                    deviceId = this.stringAdapter.fromJson(reader)
                    // An explicit JSON null for a required key fails here, while an absent key
                    // fails later with missingProperty. A repeated key overwrites the earlier
                    // value.
                    if (deviceId == null) {
                        throw Util.unexpectedNull("deviceId", "deviceId", reader)
                    }
                }
                1 -> {
                    // itemId
                    itemId = this.stringAdapter.fromJson(reader)
                    if (itemId == null) {
                        throw Util.unexpectedNull("itemId", "itemId", reader)
                    }
                }
                2 -> {
                    // offsetMs
                    offsetMs = this.nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    // catalogType
                    catalogType = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    // primaryContentId
                    primaryContentId = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unlisted keys are consumed and ignored, so extra fields in the payload do
                    // not break parsing.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffffe3 is the starting mask with bits 2, 3 and 4 cleared, meaning all optional keys
        // were present. For example, JSON with only offset among them gives 0xfffffffb, so the
        // else branch runs.
        return if (mask0 == 0xffffffe3.toInt()) {
            @Suppress("UNCHECKED_CAST")
            HeartbeatRequest(
                    deviceId = deviceId ?: throw Util.missingProperty("deviceId", "deviceId",
                            reader),
                    itemId = itemId ?: throw Util.missingProperty("itemId", "itemId", reader),
                    offsetMs = offsetMs,
                    catalogType = catalogType,
                    primaryContentId = primaryContentId
            )
        } else {
            // The signature is the five properties plus the int mask and the
            // DefaultConstructorMarker that Kotlin adds for constructors with default arguments.
            val localConstructor: Constructor<HeartbeatRequest> = this.constructorRef ?:
                    HeartbeatRequest::class.java.getDeclaredConstructor(String::class.java,
                            String::class.java,
                            Long::class.javaObjectType,
                            String::class.java,
                            String::class.java,
                            Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Passing mask0 makes the constructor use the declared default for each parameter
            // whose bit is still set. The trailing null fills the marker slot.
            localConstructor.newInstance(
                    deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
                    itemId ?: throw Util.missingProperty("itemId", "itemId", reader),
                    offsetMs,
                    catalogType,
                    primaryContentId,
                    mask0,
                    null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: HeartbeatRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("deviceId")
        this.stringAdapter.toJson(writer, value.deviceId)
        writer.name("itemId")
        this.stringAdapter.toJson(writer, value.itemId)
        writer.name("offset")
        this.nullableLongAdapter.toJson(writer, value.offsetMs)
        writer.name("cty")
        this.nullableStringAdapter.toJson(writer, value.catalogType)
        writer.name("prid")
        this.nullableStringAdapter.toJson(writer, value.primaryContentId)
        writer.endObject()
    }
}
