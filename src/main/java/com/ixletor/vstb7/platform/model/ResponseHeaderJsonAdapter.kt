/*
 * Converts a ResponseHeader to and from a JSON object with the keys source, code, message,
 * system_time and errors. Each value goes through a Moshi adapter that is looked up once per
 * adapter instance. fromJson accepts the keys in any order and uses a bit mask to record which
 * defaulted parameters it saw. It then builds the header through the plain constructor or through
 * the cached reflective defaults constructor. toJson writes all five keys in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ResponseHeaderJsonAdapter(moshi: Moshi) : JsonAdapter<ResponseHeader>() {
    /**
     * selectName returns a name's index in this list, and the when branches in fromJson match on
     * those indexes, so the order of the names matters.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("source",
        "code", "message", "system_time", "errors")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "source")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "code")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
        emptySet(), "systemTime")

    private val listOfResponseErrorAdapter: JsonAdapter<List<ResponseError>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, ResponseError::class.java),
        emptySet(), "subErrors")

    /**
     * Looked up on the first reflective build and reused after that; concurrent first calls may
     * each look it up, and every call stores the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<ResponseHeader>? = null

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("ResponseHeader").append(')')
    }

    override fun fromJson(reader: JsonReader): ResponseHeader {
        var source: String? = null
        var code: Int? = null
        var message: String? = null
        // The initial 0L only fills the argument slot; if system_time never appears, bit 3 of mask
        // stays set and the constructor uses the parameter's default.
        var systemTime: Long? = 0L
        var localSubErrors: List<ResponseError>? = null
        // All bits set means every defaulted parameter takes its default; reading system_time
        // clears bit 3 and reading errors clears bit 4.
        var mask: Int = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Keys not in options are dropped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null throws here at once, while an absent key is reported
                    // only after the whole object has been read.
                    source = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("source",
                        "source", reader)
                }
                1 -> {
                    code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code",
                        reader)
                }
                2 -> {
                    message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
                        "message", reader)
                }
                3 -> {
                    systemTime = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "systemTime", "system_time", reader)
                    // Clearing bit 3 marks systemTime as supplied, so the constructor keeps the
                    // parsed value.
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    localSubErrors = listOfResponseErrorAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("subErrors", "errors", reader)
                    // Clearing bit 4 marks subErrors as supplied.
                    mask = mask and 0xffffffef.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffffe7 is all bits set except 3 and 4, so both defaulted keys were present; with
        // only system_time present the mask is 0xfffffff7 and the reflective path runs.
        if (mask == 0xffffffe7.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return ResponseHeader(
                source = source ?: throw Util.missingProperty("source", "source", reader),
                code = code ?: throw Util.missingProperty("code", "code", reader),
                message = message ?: throw Util.missingProperty("message", "message", reader),
                systemTime = systemTime!!,
                subErrors = localSubErrors as List<ResponseError>)
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructorRefVal: Constructor<ResponseHeader>
                = this.constructorRef ?: ResponseHeader::class.java.getDeclaredConstructor(*arrayOf(
                kotlin.String::class.java,
                kotlin.Int::class.javaPrimitiveType,
                kotlin.String::class.java,
                kotlin.Long::class.javaPrimitiveType,
                kotlin.collections.List::class.java,
                kotlin.Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER)
            ).also { this.constructorRef = it }
            // The mask argument tells the synthetic constructor which parameters to replace with
            // their defaults, and the trailing null fills the marker slot.
            return localConstructorRefVal.newInstance(
                source ?: throw Util.missingProperty("source", "source", reader),
                code ?: throw Util.missingProperty("code", "code", reader),
                message ?: throw Util.missingProperty("message", "message", reader),
                systemTime,
                localSubErrors,
                mask,
                null)
        }
    }

    override fun toJson(writer: JsonWriter, value: ResponseHeader?) {
        if (value == null) {
            // Passing null to toJson throws here instead of writing a JSON null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("source")
        stringAdapter.toJson(writer, value.source)
        writer.name("code")
        intAdapter.toJson(writer, value.code)
        writer.name("message")
        stringAdapter.toJson(writer, value.message)
        writer.name("system_time")
        longAdapter.toJson(writer, value.systemTime)
        writer.name("errors")
        listOfResponseErrorAdapter.toJson(writer, value.subErrors)
        writer.endObject()
    }
}
