/*
 * Converts APSRegulationExtension to and from JSON with Moshi, mapping the "us_privacy" key to
 * privacyToken and "customExtensions" to a nullable map. fromJson matches each key against the
 * options table and hands its value to the matching child adapter. It also records in mask0
 * whether customExtensions appeared. If it did, the ordinary constructor is called; otherwise a
 * reflective defaults constructor, looked up once and cached in constructorRef, supplies the
 * default. toJson writes both keys in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class APSRegulationExtensionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<APSRegulationExtension>() {
    /**
     * The order here sets the indexes selectName returns: 0 for "us_privacy" and 1 for
     * "customExtensions", which the when branches in fromJson depend on.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("us_privacy",
            "customExtensions")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "privacyToken")

    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
            emptySet(), "customExtensions")

    /**
     * Volatile so a constructor cached by one thread is seen by others; if two threads race, each
     * does the lookup and the result is the same.
     */
    @Volatile
    private var constructorRef: Constructor<APSRegulationExtension>? = null

    public override fun toString(): String = "GeneratedJsonAdapter(APSRegulationExtension)"

    public override fun fromJson(reader: JsonReader): APSRegulationExtension {
        var privacyToken: String? = null
        var customExtensions: Map<String, Any>? = null
        // Bit 1 cleared means customExtensions was present in the JSON.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // A JSON null for us_privacy is rejected here, since privacyToken cannot hold
                // null.
                0 -> privacyToken = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("privacyToken", "us_privacy", reader)
                1 -> {
                    customExtensions = nullableMapOfStringAnyAdapter.fromJson(reader)
                    // Starting from -1, clearing bit 1 leaves -3 (binary ...11101).
                    mask0 = mask0 and (1 shl 1).inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // mask0 equals -3 only when customExtensions was read, so every value is known and no
        // default is needed.
        if (mask0 == (1 shl 1).inv()) {
            return APSRegulationExtension(
                    privacyToken ?: throw Util.missingProperty("privacyToken", "us_privacy", reader),
                    customExtensions
            )
        }
        // Use the synthetic defaults constructor so missing properties keep their default values.
        val localConstructor: Constructor<APSRegulationExtension> = this.constructorRef
                ?: APSRegulationExtension::class.java.getDeclaredConstructor(String::class.java,
                        Map::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        .also { this.constructorRef = it }
        // mask0 is still -1 here, so every bit is set and the defaults constructor uses the
        // declared default for customExtensions; a missing us_privacy still throws.
        return localConstructor.newInstance(
                privacyToken ?: throw Util.missingProperty("privacyToken", "us_privacy", reader),
                customExtensions,
                mask0,
                null
        )
    }

    public override fun toJson(writer: JsonWriter, value_: APSRegulationExtension?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("us_privacy")
        stringAdapter.toJson(writer, value_.privacyToken)
        writer.name("customExtensions")
        nullableMapOfStringAnyAdapter.toJson(writer, value_.customExtensions as Map<String, Any>?)
        writer.endObject()
    }
}
