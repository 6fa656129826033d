/*
 * Maps APSRegulation to and from JSON, reading the nested "ext" object through the
 * APSRegulationExtension adapter and "customExtensions" as a nullable map. While reading, mask0
 * tracks whether customExtensions was present. That choice decides between a direct constructor
 * call and a cached reflective defaults constructor. Writing always emits "ext" first, then
 * "customExtensions".
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class APSRegulationJsonAdapter(
    moshi: Moshi
) : JsonAdapter<APSRegulation>() {
    /**
     * Index 0 selects "ext" and index 1 selects "customExtensions"; reordering these strings would
     * swap the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ext", "customExtensions")

    private val aPSRegulationExtensionAdapter: JsonAdapter<APSRegulationExtension> =
            moshi.adapter(APSRegulationExtension::class.java, emptySet(), "extension")

    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
            emptySet(), "customExtensions")

    /**
     * Filled lazily on the first object that lacks customExtensions; the volatile write makes it
     * visible across threads.
     */
    @Volatile
    private var constructorRef: Constructor<APSRegulation>? = null

    public override fun toString(): String = "GeneratedJsonAdapter(APSRegulation)"

    public override fun fromJson(reader: JsonReader): APSRegulation {
        var extension: APSRegulationExtension? = null
        var customExtensions: Map<String, Any>? = null
        // Bit 1 cleared means customExtensions was present in the JSON.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // The nested object is parsed by its own adapter; a JSON null for "ext" throws
                // instead of yielding a null extension.
                0 -> extension = aPSRegulationExtensionAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("extension", "ext", reader)
                1 -> {
                    customExtensions = nullableMapOfStringAnyAdapter.fromJson(reader)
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
        // For input with both keys, mask0 goes from -1 to -3 and this branch is taken.
        if (mask0 == (1 shl 1).inv()) {
            return APSRegulation(
                    extension = extension ?: throw Util.missingProperty("extension", "ext", reader),
                    customExtensions = customExtensions
            )
        }
        // Use the synthetic defaults constructor so missing properties keep their default values.
        val localConstructor: Constructor<APSRegulation> = this.constructorRef
                ?: APSRegulation::class.java.getDeclaredConstructor(APSRegulationExtension::class.java,
                        Map::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        .also { this.constructorRef = it }
        // Called with mask0 = -1 when customExtensions was absent, so its declared default
        // applies; the trailing null fills the marker parameter.
        return localConstructor.newInstance(
                extension ?: throw Util.missingProperty("extension", "ext", reader),
                customExtensions,
                mask0,
                null
        )
    }

    public override fun toJson(writer: JsonWriter, value_: APSRegulation?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ext")
        aPSRegulationExtensionAdapter.toJson(writer, value_.extension)
        writer.name("customExtensions")
        nullableMapOfStringAnyAdapter.toJson(writer, value_.customExtensions as Map<String, Any>?)
        writer.endObject()
    }
}
