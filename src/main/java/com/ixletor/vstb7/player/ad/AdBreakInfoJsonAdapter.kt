/*
 * Converts AdBreakInfo to and from a JSON object with eight named fields, using delegate adapters
 * from the supplied Moshi for strings, ints, doubles and the nested AdContentTimePosition.
 * fromJson reads the fields in any order into nullable locals. It tracks in a bit mask which of
 * the four defaulted fields were present. It then calls either the primary constructor or a
 * reflective constructor that fills absent values from their defaults. toJson writes the fields
 * back in a fixed order, and the cached constructor is the only state kept between calls.
 */
package com.ixletor.vstb7.player.ad

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

/**
 * @see AdBreakInfo
 */
class AdBreakInfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AdBreakInfo>() {
    /**
     * The index of each name is what selectName returns, so this order must match the when
     * branches in fromJson (0 is adBreakID, 7 is adBreakIndex).
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "adBreakID", "contentTimePosition", "adSequencePosition", "adBreakStartTimeOffsetMs",
        "remainingTimeMs", "durationMs", "totalAds", "adBreakIndex"
    )
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "adBreakID")
    private val adContentTimePositionAdapter: JsonAdapter<AdContentTimePosition> =
        moshi.adapter(AdContentTimePosition::class.java, emptySet(), "contentTimePosition")
    /**
     * Shared by adSequencePosition, totalAds and adBreakIndex; doubleAdapter below is likewise
     * shared by all three millisecond fields.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "adSequencePosition")
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.java, emptySet(), "adBreakStartTimeOffsetMs")

    /**
     * Lazily holds the constructor that takes a default mask; two threads may both look it up and
     * store it, which only repeats the reflection work.
     */
    @Volatile
    private var constructorRef: Constructor<AdBreakInfo>? = null

    override fun fromJson(reader: JsonReader): AdBreakInfo {
        var adBreakID: String? = null
        var contentTimePosition: AdContentTimePosition? = null
        var adSequencePosition: Int? = null
        // These zero values only fill the argument slot; when the field is absent its mask bit
        // stays set, and the constructor uses the declared default instead.
        var adBreakStartTimeOffsetMs: Double? = 0.0
        var remainingTimeMs: Double? = 0.0
        var durationMs: Double? = 0.0
        var totalAds: Int? = null
        var adBreakIndex: Int? = 0
        // Starts with every bit set; the bit at a defaulted parameter's index (3, 4, 5 or 7) is
        // cleared once that field is read, while bits 0, 1, 2 and 6 are never cleared.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated name overwrites the earlier value, and an explicit JSON null for any
            // field throws instead of being stored.
            when (reader.selectName(options)) {
                0 -> adBreakID = stringAdapter.fromJson(reader)
                    ?: throw unexpectedNull("adBreakID", "adBreakID", reader)
                1 -> contentTimePosition = adContentTimePositionAdapter.fromJson(reader)
                    ?: throw unexpectedNull(
                        "contentTimePosition",
                        "contentTimePosition",
                        reader
                    )
                2 -> {
                    adSequencePosition = intAdapter.fromJson(reader)
                        ?: throw unexpectedNull(
                            "adSequencePosition",
                            "adSequencePosition",
                            reader
                        )
                }
                3 -> {
                    adBreakStartTimeOffsetMs = doubleAdapter.fromJson(reader)
                        ?: throw unexpectedNull(
                            "adBreakStartTimeOffsetMs",
                            "adBreakStartTimeOffsetMs",
                            reader
                        )
                    // Clears bit 3, the constructor index of adBreakStartTimeOffsetMs.
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    remainingTimeMs = doubleAdapter.fromJson(reader)
                        ?: throw unexpectedNull(
                            "remainingTimeMs",
                            "remainingTimeMs",
                            reader
                        )
                    mask = mask and 0xffffffef.toInt()
                }
                5 -> {
                    durationMs = doubleAdapter.fromJson(reader)
                        ?: throw unexpectedNull(
                            "durationMs",
                            "durationMs",
                            reader
                        )
                    mask = mask and 0xffffffdf.toInt()
                }
                6 -> totalAds = intAdapter.fromJson(reader)
                    ?: throw unexpectedNull("totalAds", "totalAds", reader)
                7 -> {
                    adBreakIndex = intAdapter.fromJson(reader)
                        ?: throw unexpectedNull(
                            "adBreakIndex",
                            "adBreakIndex",
                            reader
                        )
                    mask = mask and 0xffffff7f.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName leaves the value unread, so it must be skipped too, or the next
                    // pass would read it as a name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffff47 has only bits 0, 1, 2 and 6 set, which happens exactly when all four
        // defaulted fields were present, so no default is needed and the primary constructor is
        // called directly. A missing required field throws missingProperty in either branch.
        if (mask == 0xffffff47.toInt()) {
            return AdBreakInfo(
                adBreakID ?: throw missingProperty("adBreakID", "adBreakID", reader),
                contentTimePosition ?: throw missingProperty(
                    "contentTimePosition",
                    "contentTimePosition",
                    reader
                ),
                adSequencePosition ?: throw missingProperty(
                    "adSequencePosition",
                    "adSequencePosition",
                    reader
                ),
                adBreakStartTimeOffsetMs!!,
                remainingTimeMs!!,
                durationMs!!,
                totalAds ?: throw missingProperty("totalAds", "totalAds", reader),
                adBreakIndex!!
            )
        }
        // Example: JSON without durationMs and adBreakIndex leaves mask at 0xffffffe7 with bits 5
        // and 7 still set, so this path runs and those two parameters take their defaults.
        @Suppress("UNCHECKED_CAST")
        val localConstructor: Constructor<AdBreakInfo> = this.constructorRef
            ?: AdBreakInfo::class.java.getDeclaredConstructor(
                String::class.java, AdContentTimePosition::class.java, Integer.TYPE,
                java.lang.Double.TYPE,
                java.lang.Double.TYPE,
                java.lang.Double.TYPE,
                Integer.TYPE,
                Integer.TYPE,
                Integer.TYPE,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also {
                this.constructorRef = it
            }
        // Arguments follow the parameter types above: the eight values, then the mask, then null
        // for the marker parameter.
        return localConstructor.newInstance(
            adBreakID ?: throw missingProperty("adBreakID", "adBreakID", reader),
            contentTimePosition ?: throw missingProperty(
                "contentTimePosition",
                "contentTimePosition",
                reader
            ),
            adSequencePosition ?: throw missingProperty(
                "adSequencePosition",
                "adSequencePosition",
                reader
            ),
            adBreakStartTimeOffsetMs,
            remainingTimeMs,
            durationMs,
            totalAds ?: throw missingProperty("totalAds", "totalAds", reader),
            adBreakIndex,
            mask,
            null
        )
    }

    /**
     * Emits every property name in a fixed order, defaulted ones included; a null value throws, so
     * nullable use needs nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: AdBreakInfo?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("adBreakID")
        stringAdapter.toJson(writer, value_.adBreakID)
        writer.name("contentTimePosition")
        adContentTimePositionAdapter.toJson(writer, value_.contentTimePosition)
        writer.name("adSequencePosition")
        intAdapter.toJson(writer, value_.adSequencePosition)
        writer.name("adBreakStartTimeOffsetMs")
        doubleAdapter.toJson(writer, value_.adBreakStartTimeOffsetMs)
        writer.name("remainingTimeMs")
        doubleAdapter.toJson(writer, value_.remainingTimeMs)
        writer.name("durationMs")
        doubleAdapter.toJson(writer, value_.durationMs)
        writer.name("totalAds")
        intAdapter.toJson(writer, value_.totalAds)
        writer.name("adBreakIndex")
        intAdapter.toJson(writer, value_.adBreakIndex)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(AdBreakInfo)"
    }
}
