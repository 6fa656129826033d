/*
 * Converts MultiDataResponse to and from a JSON object with "header" and "data" keys, passing the
 * header to a ResponseHeader adapter and the array to a List adapter built for the single type
 * argument. fromJson reads keys in any order, skips unknown keys and rejects explicit nulls. It
 * then either calls the constructor directly when data was read, or uses a reflected Kotlin
 * defaults constructor with a bit mask so the class's default for data is applied. toJson always
 * writes header, then data. The reflected constructor is cached in a volatile field shared by all
 * calls.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.lang.reflect.Type

@Suppress("unused")
class MultiDataResponseJsonAdapter<Data>(moshi: Moshi, types: Array<out Type>) :
    JsonAdapter<MultiDataResponse<out Data>>() {
    init {
        // Exactly one type argument is needed because types[0] becomes the element type of the
        // data list.
        require(types.size == 1) {
            "TypeVariable mismatch: Expecting 1 type for generic type variables [Data], but received ${types.size}"
        }
    }

    /**
     * Index order matters: selectName returns 0 for "header" and 1 for "data", matching the when
     * branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("header", "data")

    private val responseHeaderAdapter: JsonAdapter<ResponseHeader> =
        moshi.adapter(ResponseHeader::class.java, emptySet(), "header")

    private val listOfDataNullableAnyAdapter: JsonAdapter<List<Data>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, types[0]), emptySet(), "data")

    /**
     * Volatile so a constructor looked up on one thread is seen by others; a race only repeats the
     * lookup.
     */
    @Volatile
    private var constructorRef: Constructor<MultiDataResponse<out Data>>? = null

    override fun fromJson(reader: JsonReader): MultiDataResponse<out Data> {
        reader.beginObject()
        var header: ResponseHeader? = null
        var data: List<Data>? = null
        // All bits start set; bit value 2 stands for "data missing, use default".
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    header = responseHeaderAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "header_", "header", reader
                    )
                }
                1 -> {
                    data = listOfDataNullableAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "data_", "data", reader
                    )
                    // Clears bit value 2: -1 and -3 gives -3, so after reading data the mask
                    // equals -3 exactly.
                    mask0 = mask0 and -3
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A mask of -3 means data was read, so the plain constructor can be used; header is still
        // checked for absence.
        return if (mask0 == -3) {
            @Suppress("UNCHECKED_CAST")
            MultiDataResponse(
                header = header ?: throw Util.missingProperty("header_", "header", reader),
                data = data as List<Data>
            )
        } else {
            // Looks up the constructor taking header, list, int mask and marker once, then reuses
            // the cached one.
            @Suppress("UNCHECKED_CAST") val localConstructor
                    : Constructor<MultiDataResponse<out Data>> =
                this.constructorRef ?:
                (MultiDataResponse::class.java.getDeclaredConstructor(
                    ResponseHeader::class.java, List::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ) as Constructor<MultiDataResponse<out Data>>).also { this.constructorRef = it }
            // Here data is null and its mask bit is set, so the constructor substitutes the
            // default; the trailing null fills the marker parameter.
            localConstructor.newInstance(
                header ?: throw Util.missingProperty("header_", "header", reader), data, mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: MultiDataResponse<out Data>?) {
        // A null value throws instead of writing JSON null.
        if (value == null) {
            throw NullPointerException(
                    "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }

        writer.beginObject()
        writer.name("header")
        responseHeaderAdapter.toJson(writer, value.header)
        writer.name("data")
        listOfDataNullableAnyAdapter.toJson(writer, value.data)
        writer.endObject()
    }

    /**
     * Capacity 39 equals the built string's length, 21 + 17 + 1 characters.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("MultiDataResponse").append(')')
    }
}
