/*
 * Reads and writes APSApplicationExtension JSON, mapping inventorypartnerdomain to the required
 * domain and customExtensions to an optional map. While reading, fromJson records in a bit mask
 * which parameters that have defaults were absent. If none were absent it calls the constructor
 * directly. Otherwise it calls the synthetic defaults constructor through reflection so that
 * Kotlin fills in the missing values. That constructor is looked up once and cached in a volatile
 * field that all threads share.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class APSApplicationExtensionJsonAdapter(
  moshi: Moshi
) : JsonAdapter<APSApplicationExtension>() {
  private val options: JsonReader.Options = JsonReader.Options.of("inventorypartnerdomain", "customExtensions")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "inventoryPartnerDomain")

  private val nullableMapOfStringAnyAdapter: JsonAdapter<StringAnyMap?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "customExtensions")

  @Volatile
  private var constructorRef: Constructor<APSApplicationExtension>? = null

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("APSApplicationExtension").append(')') }

  override fun fromJson(reader: JsonReader): APSApplicationExtension {
    var inventoryPartnerDomain: String? = null
    var customExtensions: StringAnyMap? = null
    // A set bit marks a parameter that should take its default, so starting at -1 treats every
    // parameter as missing.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> inventoryPartnerDomain = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("inventoryPartnerDomain", "inventorypartnerdomain", reader)
        1 -> {
          customExtensions = nullableMapOfStringAnyAdapter.fromJson(reader)
          // Clears bit 1 because customExtensions is the second parameter, leaving 0xfffffffd even
          // when the JSON value was null.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Matches only when customExtensions was read, so every defaultable parameter has a value and
    // no reflection is needed.
    if (mask0 == 0xfffffffd.toInt()) {
      return APSApplicationExtension(
          inventoryPartnerDomain = inventoryPartnerDomain ?: throw
              Util.missingProperty("inventoryPartnerDomain", "inventorypartnerdomain", reader),
          customExtensions = customExtensions
      )
    }
    // Reads the volatile field once; if two threads race, each looks up an equivalent constructor
    // and stores it.
    val localConstructor = constructorRef
    val constructor: Constructor<APSApplicationExtension> =
        if (localConstructor == null) {
      // Matches the synthetic signature: the declared parameter types, then the int mask, then the
      // marker type.
      val constructorProperties: Array<Class<out Any>> = arrayOf(String::class.java,
          Map::class.java, Int::class.javaPrimitiveType!!, Util.DEFAULT_CONSTRUCTOR_MARKER!!)
      APSApplicationExtension::class.java.getDeclaredConstructor(*constructorProperties).also {
        constructorRef = it
      }
    } else {
      localConstructor
    }

    if (inventoryPartnerDomain == null) throw
            Util.missingProperty("inventoryPartnerDomain", "inventorypartnerdomain", reader)
    // Passes null as the marker argument; when mask bit 1 is set, Kotlin substitutes the default
    // null for customExtensions.
    return constructor.newInstance(inventoryPartnerDomain, customExtensions, mask0, null)
  }

  override fun toJson(writer: JsonWriter, value_: APSApplicationExtension?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("inventorypartnerdomain")
    stringAdapter.toJson(writer, value_.inventoryPartnerDomain)
    writer.name("customExtensions")
    nullableMapOfStringAnyAdapter.toJson(writer, value_.customExtensions)
    writer.endObject()
  }
}
