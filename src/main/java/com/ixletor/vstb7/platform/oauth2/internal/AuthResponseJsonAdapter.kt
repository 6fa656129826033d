/*
 * Converts AuthResponse to and from JSON with Moshi. fromJson matches each key against options by
 * index, reads it with the string or int adapter and clears that field's bit in a mask. If all
 * seven bits end up cleared, it calls the primary constructor; otherwise it calls the cached
 * default-argument constructor, which fills each unset field with AuthResponse's default. toJson
 * writes all seven keys in the same order.
 */
package com.ixletor.vstb7.platform.oauth2.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * [AuthResponseJsonAdapter] is a CodeGen adapter generated for [AuthResponse].
 */
public class AuthResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AuthResponse>() {
    /**
     * Key order sets the index that selectName returns, and the when branches and the bit numbers
     * in mask0 follow it; it also matches the constructor's parameter order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("error",
            "error_description",
            "error_uri",
            "access_token",
            "expires_in",
            "token_type",
            "scope")

    /**
     * One adapter is shared by all six nullable string fields.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "error")

    private val intAdapter: JsonAdapter<Int> =
            moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "tokenExpiresInSeconds")

    /**
     * Filled on first use; concurrent first calls may each look the constructor up and store an
     * equivalent one.
     */
    @Volatile
    private var constructorRef: Constructor<AuthResponse>? = null

    /**
     * 34 is the exact length of GeneratedJsonAdapter(AuthResponse).
     */
    override fun toString(): String {
        return StringBuilder(34).apply { append("GeneratedJsonAdapter(").append("AuthResponse").append(')') }.toString()
    }

    override fun fromJson(reader: JsonReader): AuthResponse {
        var error: String? = null
        var errorDescription: String? = null
        var errorUri: String? = null
        var accessToken: String? = null
        // Starts at 0 only because the int parameter needs a value; if expires_in is absent, bit 4
        // stays set and the constructor uses the default Int.MIN_VALUE instead.
        var tokenExpiresInSeconds: Int? = 0
        var tokenType: String? = null
        var scope: String? = null

        // -1 sets every bit, so every field starts as needing its default. A key given as JSON
        // null still clears its bit, which for the string fields gives the same null as the
        // default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 0).inv()
                }
                1 -> {
                    errorDescription = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 1).inv()
                }
                2 -> {
                    errorUri = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    accessToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }

                4 -> {
                    // A null result for expires_in is reported as an unexpected null rather than
                    // stored.
                    tokenExpiresInSeconds = intAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("tokenExpiresInSeconds",
                                    "expires_in",
                                    reader)

                    mask0 = mask0 and (1 shl 4).inv()
                }
                5 -> {
                    tokenType = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 5).inv()
                }
                6 -> {
                    scope = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 6).inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName consumes the unmatched key and skipValue its whole value, nested
                    // content included, so the loop resumes at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // All seven fields present: call the primary constructor directly
        return if (mask0 == 0xffffff80.toInt()) {
            // Reached only when bits 0 to 6 are all cleared, turning -1 into 0xffffff80; the cast
            // holds because tokenExpiresInSeconds was set from a non-null read.
            AuthResponse(error, errorDescription, errorUri, accessToken, tokenExpiresInSeconds as Int, tokenType, scope)
        } else {

            // The default-argument constructor takes the seven fields, then an int mask and a
            // marker parameter; it is looked up once and kept in constructorRef.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<AuthResponse> = constructorRef ?: AuthResponse::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType!!,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType!!,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }

            // Set bits in mask0 tell the constructor which arguments to replace with defaults. For
            // example, a reply with only access_token, expires_in and token_type clears bits 3, 4
            // and 5, giving 0xffffffc7, so error, errorDescription, errorUri and scope become
            // null. The trailing null fills the marker parameter.
            localConstructor.newInstance(error, // 0
                    errorDescription, // 1
                    errorUri, // 2
                    accessToken, // 3
                    tokenExpiresInSeconds, // 4
                    tokenType, // 5
                    scope, mask0, // 7
                    null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: AuthResponse?) {
        // A null value is rejected here; writing null needs the adapter wrapped with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Writes every key in options order, null fields included, so a reply decoded without
        // expires_in is written back with expires_in as -2147483648.
        writer.beginObject()
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.name("error_description")
        nullableStringAdapter.toJson(writer, value_.errorDescription)
        writer.name("error_uri")
        nullableStringAdapter.toJson(writer, value_.errorUri)
        writer.name("access_token")
        nullableStringAdapter.toJson(writer, value_.accessToken)
        writer.name("expires_in")
        intAdapter.toJson(writer, value_.tokenExpiresInSeconds)
        writer.name("token_type")
        nullableStringAdapter.toJson(writer, value_.tokenType)
        writer.name("scope")
        nullableStringAdapter.toJson(writer, value_.scope)
        writer.endObject()
    }
}
