/*
 * Converts APSBidRequest to and from JSON with Moshi, mapping the JSON keys app, imp and regs onto
 * the application, videoImpressions and regulation properties. fromJson reads keys in any order
 * into local variables, hands each value to a per-type adapter created once from the Moshi
 * instance, and records in a bitmask which of the two defaulted properties appeared. It then
 * builds the object through the plain constructor, or through a defaults-aware constructor looked
 * up by reflection and cached in a shared field. toJson writes all six keys in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

/**
 * [JsonAdapter] for [APSBidRequest].
 *
 * The [APSExtensible.customExtensions] property is written and read under
 * its own "customExtensions" key.
 */
class APSBidRequestJsonAdapter constructor(moshi: Moshi) : JsonAdapter<APSBidRequest>() {

    /**
     * The position of each name is the index selectName returns, so the numbered branches in
     * fromJson depend on this order; reordering here alone would put values into the wrong
     * properties.
     */
    private val options = JsonReader.Options.of(
            "id",
            "app",
            "device",
            "imp",
            "regs",
            "customExtensions",
    )

    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "id")

    private val aPSApplicationAdapter = moshi.adapter<APSApplication>(APSApplication::class.java, emptySet(), "application")

    private val aPSDeviceInfoAdapter = moshi.adapter<APSDeviceInfo>(APSDeviceInfo::class.java, emptySet(), "device")

    private val listOfAPSVideoImpressionAdapter = moshi.adapter<List<APSVideoImpression>>(Types.newParameterizedType(List::class.java, APSVideoImpression::class.java), emptySet(), "videoImpressions")

    private val aPSRegulationAdapter = moshi.adapter<APSRegulation>(APSRegulation::class.java, emptySet(), "regulation")

    private val nullableMapOfStringAnyAdapter = moshi.adapter<Map<String, Any>?>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "customExtensions")

    /**
     * Reflective constructor cached across calls; two threads may both look it up, which only
     * repeats the lookup, and volatile makes the stored reference visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<APSBidRequest>? = null

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("APSBidRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): APSBidRequest {
        var id: String? = null
        var application: APSApplication? = null
        var device: APSDeviceInfo? = null
        var videoImpressions: List<APSVideoImpression>? = null
        var regulation: APSRegulation? = null
        var customExtensions: Map<String, Any>? = null
        // All bits start set; reading id clears bit 0 and reading customExtensions clears bit 5,
        // so with both keys present the mask is -1 and ~1 and ~32, which is -34.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null is kept as null here, unlike an absent key, which
                    // later lets id fall back to its default.
                    id = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1.inv())
                }
                // Required properties reject an explicit JSON null at once with unexpectedNull,
                // while an absent key is only reported after the object ends, by missingProperty.
                1 -> application = aPSApplicationAdapter.fromJson(reader) ?: throw unexpectedNull("application", "app", reader)
                2 -> device = aPSDeviceInfoAdapter.fromJson(reader) ?: throw unexpectedNull("device", "device", reader)
                3 -> videoImpressions = listOfAPSVideoImpressionAdapter.fromJson(reader) ?: throw unexpectedNull("videoImpressions", "imp", reader)
                4 -> regulation = aPSRegulationAdapter.fromJson(reader) ?: throw unexpectedNull("regulation", "regs", reader)
                5 -> {
                    customExtensions = nullableMapOfStringAnyAdapter.fromJson(reader)
                    mask0 = mask0 and (1.shl(5).inv())
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Both defaulted properties (id and customExtensions) were present.
        if (mask0 == -34) {
            @Suppress("UNCHECKED_CAST")
            val localApplication = application ?: throw missingProperty("application", "app", reader)
            val localDevice = device ?: throw missingProperty("device", "device", reader)
            val localVideoImpressions = videoImpressions ?: throw missingProperty("videoImpressions", "imp", reader)
            val localRegulation = regulation ?: throw missingProperty("regulation", "regs", reader)
            return APSBidRequest(id, localApplication, localDevice, localVideoImpressions, localRegulation, customExtensions)
        } else {
            // Kotlin's default-argument constructor takes the bitmask after the six values, and
            // each bit still set makes that parameter use its default, so a request without an id
            // key gets a fresh random UUID and one without customExtensions gets null.
            @Suppress("LocalVariableName")
            val localConstructorRef: Constructor<APSBidRequest> = this.constructorRef ?: APSBidRequest::class.java.getDeclaredConstructor(String::class.java, APSApplication::class.java, APSDeviceInfo::class.java, List::class.java, APSRegulation::class.java, Map::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            // The trailing null fills the marker parameter; required values are still checked
            // first, so a missing one fails before anything is constructed.
            @Suppress("UNCHECKED_CAST")
            return localConstructorRef.newInstance(
                    id,
                    application ?: throw missingProperty("application", "app", reader),
                    device ?: throw missingProperty("device", "device", reader),
                    videoImpressions ?: throw missingProperty("videoImpressions", "imp", reader),
                    regulation ?: throw missingProperty("regulation", "regs", reader),
                    customExtensions,
                    mask0,
                    null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: APSBidRequest?) {
        // A null request is rejected rather than written as JSON null; callers needing that must
        // wrap this adapter with nullSafe.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("app")
        aPSApplicationAdapter.toJson(writer, value.application)
        writer.name("device")
        aPSDeviceInfoAdapter.toJson(writer, value.device)
        writer.name("imp")
        listOfAPSVideoImpressionAdapter.toJson(writer, value.videoImpressions)
        writer.name("regs")
        aPSRegulationAdapter.toJson(writer, value.regulation)
        // Keys use the same names fromJson recognizes, so output from this method reads back
        // through this adapter with every property restored.
        writer.name("customExtensions")
        nullableMapOfStringAnyAdapter.toJson(writer, value.customExtensions)
        writer.endObject()
    }
}
