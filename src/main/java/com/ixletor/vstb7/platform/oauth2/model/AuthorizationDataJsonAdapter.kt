/*
 * Reads and writes AuthorizationData as a JSON object keyed by its four property names, in the
 * form Moshi's code generator produces. fromJson collects fields into locals and records in a
 * bitmask which defaulted parameters appeared. It then picks either the plain constructor or
 * Kotlin's synthetic defaults constructor, so absent fields keep their declared defaults. toJson
 * always writes all four keys, including a null scope.
 */
package com.ixletor.vstb7.platform.oauth2.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

internal class AuthorizationDataJsonAdapter(moshi: Moshi) : JsonAdapter<AuthorizationData>() {
  /**
   * selectName returns the index in this list, which the when in fromJson maps to a field; an
   * unknown name gives -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("accessToken",
      "tokenExpiresInSeconds", "tokenType", "scope")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "accessToken")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
      "tokenExpiresInSeconds")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "scope")

  /**
   * Lazily cached reflective lookup of the defaults constructor; Volatile so a lookup made on one
   * thread is seen by others, and a race only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<AuthorizationData>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("AuthorizationData").append(')') }

  override fun fromJson(reader: JsonReader): AuthorizationData {
    var accessToken: String? = null
    var tokenExpiresInSeconds: Int = 0
    var tokenType: String? = null
    var scope: String? = null
    // Each set bit marks a constructor parameter that should take its default; clearing bit 1 or
    // bit 3 records that tokenExpiresInSeconds or scope was present.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for a non-null field throws at once, whereas a missing required field is
        // only detected after the object ends.
        0 -> accessToken = stringAdapter.fromJson(reader) ?:
                throw unexpectedNull("accessToken", "accessToken", reader)
        1 -> {
          tokenExpiresInSeconds = intAdapter.fromJson(reader) ?:
                  throw unexpectedNull("tokenExpiresInSeconds", "tokenExpiresInSeconds", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> tokenType = stringAdapter.fromJson(reader) ?:
                throw unexpectedNull("tokenType", "tokenType", reader)
        3 -> {
          scope = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: with both optional keys present, -1 and 0xfffffffd and 0xfffffff7 gives 0xfffffff5,
    // so the direct path runs; if tokenExpiresInSeconds is absent its bit stays set, and the
    // reflective path yields Int.MIN_VALUE rather than the placeholder 0.
    return if (mask0 == 0xfffffff5.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      AuthorizationData(
          accessToken = accessToken ?: throw missingProperty("accessToken", "accessToken", reader),
          tokenExpiresInSeconds = tokenExpiresInSeconds,
          tokenType = tokenType ?: throw missingProperty("tokenType", "tokenType", reader),
          scope = scope
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST", "UNUSED_VALUE")
      val localConstructor: Constructor<AuthorizationData> = this.constructorRef ?:
          AuthorizationData::class.java.getDeclaredConstructor(String::class.java, Int::class.java,
              String::class.java, String::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER)
              .also { this.constructorRef = it }
      // The trailing mask and null marker are the extra parameters that the Kotlin defaults
      // constructor takes.
      localConstructor.newInstance(
          accessToken ?: throw missingProperty("accessToken", "accessToken", reader),
          tokenExpiresInSeconds,
          tokenType ?: throw missingProperty("tokenType", "tokenType", reader),
          scope,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: AuthorizationData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("accessToken")
    stringAdapter.toJson(writer, value_.accessToken)
    writer.name("tokenExpiresInSeconds")
    intAdapter.toJson(writer, value_.tokenExpiresInSeconds)
    writer.name("tokenType")
    stringAdapter.toJson(writer, value_.tokenType)
    writer.name("scope")
    nullableStringAdapter.toJson(writer, value_.scope)
    writer.endObject()
  }
}
