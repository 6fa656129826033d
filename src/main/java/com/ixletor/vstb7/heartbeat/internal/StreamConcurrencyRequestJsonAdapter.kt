/*
 * Converts StreamConcurrencyRequest to and from JSON, mapping its properties to the keys deviceId,
 * itemId, cty and prid. While reading, an int bitmask records which optional keys appeared. When
 * all three appeared, the primary constructor is called directly. Otherwise the defaulting
 * constructor is found by reflection, cached and called with the mask. Writing emits the four keys
 * in a fixed order, and reading fails when deviceId is absent or null.
 */
package com.ixletor.vstb7.heartbeat.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class StreamConcurrencyRequestJsonAdapter(moshi: Moshi) : JsonAdapter<StreamConcurrencyRequest>() {
  /**
   * The order of these names fixes the indexes 0 to 3 matched in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("deviceId", "itemId", "cty", "prid")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "deviceId")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "contentId")

  @Volatile
  private var constructorRef: Constructor<StreamConcurrencyRequest>? = null

  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("StreamConcurrencyRequest").append(')') }

  override fun fromJson(reader: JsonReader): StreamConcurrencyRequest {
    var deviceId: String? = null
    var contentId: String? = null
    var catalogType: String? = null
    var primaryContentId: String? = null
    // All bits start set. Bits 1, 2 and 3 are cleared when itemId, cty and prid are read, and bit
    // 0 for deviceId is never cleared.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> deviceId = stringAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("deviceId", "deviceId", reader)
        1 -> {
          contentId = nullableStringAdapter.fromJson(reader)
          // The bit is cleared whenever the key appears, even with an explicit null value.
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          catalogType = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffffb.toInt()
        }
        3 -> {
          primaryContentId = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, JSON with only deviceId and itemId leaves mask 0xfffffffd, which is not
    // 0xfffffff1, so the reflection path runs. There, set bits 2 and 3 make catalogType and
    // primaryContentId take their declared defaults.
    if (mask == 0xfffffff1.toInt()) {
      // All parameters present, no reflection call
      return StreamConcurrencyRequest(
        deviceId = deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
        contentId = contentId,
        catalogType = catalogType,
        primaryContentId = primaryContentId
      )
    } else {
      // Reflection call
      val localConstructor = this.constructorRef ?:
          StreamConcurrencyRequest::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, String::class.java, String::class.java, Int::class.java,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The trailing null fills the marker parameter. The cached constructor is reused on later
      // reads, and the @Volatile field makes a concurrent lookup at worst repeat it.
      return localConstructor.newInstance(
          deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
          contentId,
          catalogType,
          primaryContentId,
          mask,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: StreamConcurrencyRequest?) {
    if (value_ == null) {
      // A null value is rejected here instead of being written as JSON null.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("deviceId")
    stringAdapter.toJson(writer, value_.deviceId)
    writer.name("itemId")
    nullableStringAdapter.toJson(writer, value_.contentId)
    writer.name("cty")
    nullableStringAdapter.toJson(writer, value_.catalogType)
    writer.name("prid")
    nullableStringAdapter.toJson(writer, value_.primaryContentId)
    writer.endObject()
  }
}
