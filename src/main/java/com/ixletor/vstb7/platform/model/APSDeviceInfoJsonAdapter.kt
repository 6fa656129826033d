/*
 * Converts APSDeviceInfo to and from a JSON object, using the short keys ua, dnt, ifa, w and h and
 * the property names for the rest. Reading stores each field in a nullable local and records in a
 * bitmask which defaulted parameters appeared. It then builds the object through the plain
 * constructor when all of them appeared, or else through a reflected constructor that fills the
 * missing ones with their defaults. Writing emits all nine keys in a fixed order. The three value
 * adapters and the cached constructor are the only state, and every call shares them.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class APSDeviceInfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<APSDeviceInfo>() {
    /**
     * selectName returns an index into this list, so each key's position here must match its
     * branch in fromJson. A new key needs a new branch with the next index.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ua", "dnt", "ifa", "w", "h",
        "model", "language", "make", "customExtensions")

    /**
     * One String adapter is shared by ua, ifa, model, language and make.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "userAgent")

    /**
     * One int adapter is shared by dnt, w and h. A JSON null for any of them is rejected in
     * fromJson rather than replaced by a default.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "privacyRule")

    /**
     * This adapter serves customExtensions only. Unlike the others, a null result from it is
     * accepted and stored.
     */
    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Any::class.java), emptySet(), "customExtensions")

    @Volatile
    private var constructorRef: Constructor<APSDeviceInfo>? = null

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("APSDeviceInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): APSDeviceInfo {
        var userAgent: String? = null
        var privacyRule: Int? = null
        var advertisingID: String? = null
        var width: Int? = null
        var height: Int? = null
        var model: String? = null
        var language: String? = null
        var make: String? = null
        // Bits still set mark parameters that fall back to their default values
        var mask: Int = -1
        var customExtensions: Map<String, Any>? = null
        // The input must be a JSON object. If a key repeats, the later value overwrites the
        // earlier one.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                // For a required field, an explicit JSON null throws here at once. An absent key
                // is only caught after the loop, by missingProperty.
                0 -> userAgent = stringAdapter.fromJson(reader) ?: throw
                Util.unexpectedNull("userAgent", "ua", reader)

                1 -> privacyRule = intAdapter.fromJson(reader) ?: throw
                Util.unexpectedNull("privacyRule", "dnt", reader)

                2 -> advertisingID = stringAdapter.fromJson(reader) ?: throw
                Util.unexpectedNull("advertisingID", "ifa", reader)

                3 -> width = intAdapter.fromJson(reader) ?: throw
                Util.unexpectedNull("width", "w", reader)

                4 -> height = intAdapter.fromJson(reader) ?: throw
                Util.unexpectedNull("height", "h", reader)

                5 -> {
                    model = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("model", "model", reader)
                    // 0x20 is 1 shl 5, and model is constructor parameter 5 counting from 0.
                    // Clearing the bit keeps the parsed model instead of Build.MODEL.
                    mask = mask and 0x20.inv()
                }

                6 -> language = stringAdapter.fromJson(reader) ?: throw
                Util.unexpectedNull("language", "language", reader)

                7 -> {
                    make = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("make",
                        "make", reader)
                    // 0x80 is bit 7, which matches make's parameter index. Clearing it keeps the
                    // parsed make instead of the default.
                    mask = mask and 0x80.inv()
                }

                8 -> {
                    // customExtensions may be null, yet its bit (256, index 8) is still cleared.
                    // An explicit null is therefore passed through rather than defaulted.
                    customExtensions = nullableMapOfStringAnyAdapter.fromJson(reader)
                    mask = mask and 256.inv()
                }
            }
        }

        reader.endObject()
        // -417 is -1 with bits 5, 7 and 8 cleared (-1 - 32 - 128 - 256), meaning model, make and
        // customExtensions were all read. Each of those bits is cleared only after a non-null
        // read, so model!! and make!! below cannot fail.
        if (mask == -417) {
            return APSDeviceInfo(
                userAgent = userAgent ?: throw Util.missingProperty(
                    "userAgent",
                    "ua",
                    reader
                ),
                privacyRule = privacyRule ?: throw Util.missingProperty(
                    "privacyRule",
                    "dnt",
                    reader
                ),
                advertisingID = advertisingID ?: throw Util.missingProperty(
                    "advertisingID",
                    "ifa",
                    reader
                ),
                width = width ?: throw Util.missingProperty("width", "w", reader),
                height = height ?: throw Util.missingProperty("height", "h", reader),
                model = model!!,
                language = language ?: throw Util.missingProperty(
                    "language",
                    "language",
                    reader
                ),
                make = make!!,
                customExtensions = customExtensions
            )
        } else {
            // Reaching this branch means some defaulted field was absent. For example, a body
            // without make and customExtensions leaves mask at -33 (only bit 5 cleared), and the
            // constructor uses that mask to default both.
            var localConstructor: Constructor<APSDeviceInfo>? = this.constructorRef
            if (localConstructor == null) {
                // The types list the nine parameters, then the int mask, then the marker type.
                // This list must change whenever the parameters of APSDeviceInfo change.
                localConstructor = APSDeviceInfo::class.java.getDeclaredConstructor(
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Map::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                this.constructorRef = localConstructor
            }

            // model and make may be null here, and the mask tells the constructor to ignore those
            // slots. Required fields still throw if absent, and the final null fills the marker
            // slot.
            return localConstructor.newInstance(
                userAgent ?: throw Util.missingProperty("userAgent", "ua", reader),
                privacyRule ?: throw Util.missingProperty("privacyRule", "dnt", reader),
                advertisingID ?: throw Util.missingProperty("advertisingID", "ifa", reader),
                width ?: throw Util.missingProperty("width", "w", reader),
                height ?: throw Util.missingProperty("height", "h", reader),
                model,
                language ?: throw Util.missingProperty("language", "language", reader),
                make,
                customExtensions,
                mask,
                null
            )
        }


    }

    override fun toJson(
        writer: JsonWriter,
        value_: APSDeviceInfo?,
    ) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            // Writes all nine keys, defaulted ones included, in the same order as options.
            writer.beginObject()
            writer.name("ua")
            stringAdapter.toJson(writer, value_.userAgent)
            writer.name("dnt")
            intAdapter.toJson(writer, value_.privacyRule)
            writer.name("ifa")
            stringAdapter.toJson(writer, value_.advertisingID)
            writer.name("w")
            intAdapter.toJson(writer, value_.width)
            writer.name("h")
            intAdapter.toJson(writer, value_.height)
            writer.name("model")
            stringAdapter.toJson(writer, value_.model)
            writer.name("language")
            stringAdapter.toJson(writer, value_.language)
            writer.name("make")
            stringAdapter.toJson(writer, value_.make)
            writer.name("customExtensions")
            nullableMapOfStringAnyAdapter.toJson(writer, value_.customExtensions)
            writer.endObject()
        }
    }

}
