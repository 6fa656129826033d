/*
 * Converts DeviceRegistrationRequest to and from JSON, mapping UniqueId to deviceID and
 * castDeviceId to proxyDeviceID. Reading matches key names against a prebuilt options table and
 * keeps the last value seen for each key. It skips unknown keys and checks for the required id
 * only after the object closes. Writing emits both keys, including a null castDeviceId.
 */
package com.ixletor.vstb7.platform.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class DeviceRegistrationRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DeviceRegistrationRequest>() {
  /**
   * The order of names here sets the selectName results 0 and 1 that fromJson switches on.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("UniqueId", "castDeviceId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "deviceID")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "proxyDeviceID")

  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("DeviceRegistrationRequest").append(')') }

  override fun fromJson(reader: JsonReader): DeviceRegistrationRequest {
    var deviceID: String? = null
    var proxyDeviceID: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for UniqueId fails at once, while a missing UniqueId key fails
        // only when the object is built.
        0 -> deviceID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceID",
            "UniqueId", reader)
        1 -> proxyDeviceID = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DeviceRegistrationRequest(
        deviceID = deviceID ?: throw Util.missingProperty("deviceID", "UniqueId", reader),
        proxyDeviceID = proxyDeviceID
    )
  }

  override fun toJson(writer: JsonWriter, value_: DeviceRegistrationRequest?) {
    if (value_ == null) {
      // A null request is rejected here, so callers that need to write null must wrap the adapter
      // with nullSafe.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("UniqueId")
    stringAdapter.toJson(writer, value_.deviceID)
    writer.name("castDeviceId")
    nullableStringAdapter.toJson(writer, value_.proxyDeviceID)
    writer.endObject()
  }
}
