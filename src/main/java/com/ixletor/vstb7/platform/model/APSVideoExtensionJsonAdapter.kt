/*
 * Converts APSVideoExtension to and from a JSON object with the keys "slotId" and
 * "customExtensions". fromJson matches keys through the options table and records in mask0 whether
 * the defaultable customExtensions appeared. It then either calls the plain constructor or a
 * reflectively found defaults constructor that is cached in constructorRef. toJson writes both
 * keys in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class APSVideoExtensionJsonAdapter(
  moshi: Moshi
): JsonAdapter<APSVideoExtension>() {

  private val options: JsonReader.Options = JsonReader.Options.of(
      "slotId",
      "customExtensions")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
      "slotID")

  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      setOf(), "customExtensions")

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("APSVideoExtension").append(')') }

  override fun fromJson(reader: JsonReader): APSVideoExtension {
    // Each set bit marks a parameter to fill from its declared default, and starting at -1 sets
    // every bit.
    var mask0 = -1
    var slotID: String? = null
    var customExtensions: Map<String, Any>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // slotId is required: a JSON null throws here, and a missing key throws after the loop.
        0 -> slotID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("slotID",
            "slotId", reader)
        1 -> {
          customExtensions = nullableMapOfStringAnyAdapter.fromJson(reader)
          // Clearing bit 1, the customExtensions slot, keeps even an explicit JSON null instead of
          // the default.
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
    // Example: {"slotId":"a","customExtensions":{}} leaves mask0 at 0xfffffffd and takes this
    // branch, while {"slotId":"a"} leaves it at -1 and takes the else branch.
    return if (mask0 == 0xfffffffd.toInt()) {
      APSVideoExtension(
          slotID = slotID ?: throw Util.missingProperty("slotID", "slotId", reader),
          customExtensions = customExtensions
      )
    } else {
      // Some parameters were absent: use the synthetic defaults constructor.
      val localConstructor: Constructor<APSVideoExtension> = this.constructorRef ?:
          APSVideoExtension::class.java.getDeclaredConstructor(String::class.java, Map::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
      this.constructorRef = it
      }
      // The trailing mask0 and null are the bitmask and marker arguments that the defaults
      // constructor takes, and a still-set bit 1 makes customExtensions null.
      localConstructor.newInstance(
          slotID ?: throw Util.missingProperty("slotID", "slotId", reader),
          customExtensions,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: APSVideoExtension?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("slotId")
    stringAdapter.toJson(writer, value.slotID)
    writer.name("customExtensions")
    nullableMapOfStringAnyAdapter.toJson(writer, value.customExtensions)
    writer.endObject()
  }

  @Volatile
  private var constructorRef: Constructor<APSVideoExtension>? = null
}
