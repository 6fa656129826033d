/*
 * Converts KeyframeMetadata to and from a JSON object, with one shared adapter per value type.
 * fromJson reads keys in any order into nullable locals, skips unknown keys, and throws when a
 * required key is missing or null. A bit mask records whether the optional name key appeared: if
 * so the plain constructor is called, otherwise a cached reflected constructor applies the
 * default. toJson writes all seven keys in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Generated [com.squareup.moshi.JsonAdapter] implementation for [KeyframeMetadata].
 */
class KeyframeMetadataJsonAdapter(moshi: Moshi) : JsonAdapter<KeyframeMetadata>() {
    /**
     * Key order fixes the indices that selectName returns, so each branch in fromJson depends on
     * it: "name" is 0 and "columns" is 6.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "ia", "frequency",
        "width", "height", "rows", "columns")

    /**
     * Nullable, so an explicit JSON null for "name" is accepted rather than rejected.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "genericName")

    /**
     * Built from a parameterized List<String> type; a null list value still leads to
     * unexpectedNull in fromJson.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
        "spriteSuffixes")

    /**
     * One adapter serves all five Int fields; it yields null for a JSON null, which fromJson turns
     * into an error.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "thumbnailFrequency")

    // Synthetic constructor that applies defaults, used when some defaulted fields are absent.
    @Volatile
    private var constructorRef: Constructor<KeyframeMetadata>? = null

    /**
     * When a key appears twice, the later value overwrites the earlier one.
     */
    override fun fromJson(reader: JsonReader): KeyframeMetadata {
        var genericName: String? = null
        var spriteSuffixes: List<String>? = null
        var thumbnailFrequency: Int? = null
        var thumbnailWidth: Int? = null
        var thumbnailHeight: Int? = null
        var numberOfRows: Int? = null
        var numberOfColumns: Int? = null
        // Bit 0 cleared once genericName has been read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    genericName = nullableStringAdapter.fromJson(reader)
                    // Clearing bit 0 marks the name as supplied even when its value is null,
                    // turning -1 into -2 (0xfffffffe).
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> spriteSuffixes = listOfStringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("spriteSuffixes", "ia", reader)
                2 -> thumbnailFrequency = intAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("thumbnailFrequency", "frequency", reader)
                3 -> thumbnailWidth = intAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("thumbnailWidth", "width", reader)
                4 -> thumbnailHeight = intAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("thumbnailHeight", "height", reader)
                5 -> numberOfRows = intAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("numberOfRows", "rows", reader)
                6 -> numberOfColumns = intAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("numberOfColumns", "columns", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: input containing "name" gives mask0 == -2 and the direct constructor; input
        // without it leaves mask0 at -1, so the reflective path applies the declared default.
        if (mask0 == 0xfffffffe.toInt()) {
            return KeyframeMetadata(
                genericName = genericName,
                spriteSuffixes = spriteSuffixes ?: throw Util.missingProperty("spriteSuffixes", "ia", reader),
                thumbnailFrequency = thumbnailFrequency ?: throw
                    Util.missingProperty("thumbnailFrequency", "frequency", reader),
                thumbnailWidth = thumbnailWidth ?: throw
                    Util.missingProperty("thumbnailWidth", "width", reader),
                thumbnailHeight = thumbnailHeight ?: throw
                    Util.missingProperty("thumbnailHeight", "height", reader),
                numberOfRows = numberOfRows ?: throw Util.missingProperty("numberOfRows", "rows",
                    reader),
                numberOfColumns = numberOfColumns ?: throw
                    Util.missingProperty("numberOfColumns", "columns", reader)
            )
        } else {
            // The synthetic constructor takes the seven fields, then an Int mask and a marker;
            // concurrent first calls may each look it up, and either result is stored.
            val localConstructor: Constructor<KeyframeMetadata> = this.constructorRef
                ?: KeyframeMetadata::class.java.getDeclaredConstructor(String::class.java,
                    List::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it
                }
            // Bit 0 set in mask0 tells the constructor to ignore the null genericName argument and
            // use the default; the marker argument is null.
            return localConstructor.newInstance(
                genericName,
                spriteSuffixes ?: throw Util.missingProperty("spriteSuffixes", "ia", reader),
                thumbnailFrequency ?: throw
                    Util.missingProperty("thumbnailFrequency", "frequency", reader),
                thumbnailWidth ?: throw
                    Util.missingProperty("thumbnailWidth", "width", reader),
                thumbnailHeight ?: throw
                    Util.missingProperty("thumbnailHeight", "height", reader),
                numberOfRows ?: throw Util.missingProperty("numberOfRows", "rows",
                    reader),
                numberOfColumns ?: throw
                    Util.missingProperty("numberOfColumns", "columns", reader),
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: KeyframeMetadata?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as options, and genericName is handed to the nullable
        // adapter even when it is null.
        writer.beginObject()
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.genericName)
        writer.name("ia")
        listOfStringAdapter.toJson(writer, value_.spriteSuffixes)
        writer.name("frequency")
        intAdapter.toJson(writer, value_.thumbnailFrequency)
        writer.name("width")
        intAdapter.toJson(writer, value_.thumbnailWidth)
        writer.name("height")
        intAdapter.toJson(writer, value_.thumbnailHeight)
        writer.name("rows")
        intAdapter.toJson(writer, value_.numberOfRows)
        writer.name("columns")
        intAdapter.toJson(writer, value_.numberOfColumns)
        writer.endObject()
    }

    /**
     * Capacity 38 is the exact length: 21 for "GeneratedJsonAdapter(", 16 for the class name and 1
     * for the parenthesis.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("KeyframeMetadata").append(')')
    }
}
