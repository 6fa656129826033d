/*
 * Converts AnonymousToken to and from a JSON object with the keys token and expires_in, where
 * expires_in is a nullable integer. If expires_in appears, reading calls the plain constructor.
 * Otherwise it calls a cached reflective constructor that fills in the default.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class AnonymousTokenJsonAdapter(moshi: Moshi) : JsonAdapter<AnonymousToken>() {
    private val options: JsonReader.Options = JsonReader.Options.of("token",
            "expires_in")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "token")

    /**
     * javaObjectType requests the boxed Integer adapter, which can return null, rather than the
     * primitive int adapter.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "expiresIn")

    @Volatile
    private var constructorRef: Constructor<AnonymousToken>? = null

    override fun toString(): String =
            buildString(36) {
                append("GeneratedJsonAdapter(").append("AnonymousToken").append(')')
            }

    override fun fromJson(reader: JsonReader): AnonymousToken {
        var token: String? = null
        var expiresIn: Int? = null
        // Bit 1 is cleared once expires_in is read; token never touches the mask.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> token = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("token", "token", reader)
                1 -> {
                    // A value the Integer adapter can't parse makes it throw, which ends the whole
                    // read.
                    expiresIn = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0xfffffffd.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffffd means expires_in was seen, so no default is needed.
        return if (mask == 0xfffffffd.toInt()) {
            AnonymousToken(
                 token = token ?: throw Util.missingProperty("token", "token", reader),
                 expiresIn = expiresIn
            )
        } else {
            // The parameters are token, the boxed expiresIn, the primitive int mask and the
            // marker. If expires_in is absent, the mask stays -1 and expiresIn takes its declared
            // default of null.
            val localConstructor: Constructor<AnonymousToken> =
                    this.constructorRef ?:
                    AnonymousToken::class.java.getDeclaredConstructor(String::class.java,
                            Int::class.javaObjectType, Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            localConstructor.newInstance(
                token ?: throw Util.missingProperty("token", "token", reader),
                 expiresIn,
                 mask,
                 /* DefaultConstructorMarker */ null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: AnonymousToken?) {
        // Null is rejected here, so callers that need nullable values must wrap the adapter with
        // nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("token")
        stringAdapter.toJson(writer, value_.token)
        writer.name("expires_in")
        nullableIntAdapter.toJson(writer, value_.expiresIn)
        writer.endObject()
    }
}
