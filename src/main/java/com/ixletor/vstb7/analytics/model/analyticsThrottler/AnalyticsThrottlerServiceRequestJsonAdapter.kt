/*
 * Converts AnalyticsThrottlerServiceRequest to and from a JSON object with Moshi, using JSON names
 * that differ from several Kotlin property names (deviceName holds deviceType, supportedResolution
 * holds deviceDisplayResolution, supportedMaxWVSecurityLevel holds deviceWidevineDRMSecurityLevel,
 * custom holds customParameters). Reading collects each value into a local nullable, and the
 * object is built only after the closing brace has been consumed. Writing emits all eleven names
 * in a fixed order. Four delegate adapters, resolved once from the Moshi instance in the
 * constructor, do the per-value work for both directions.
 */
package com.ixletor.vstb7.analytics.model.analyticsThrottler

import com.ixletor.vstb7.platform.DisplayResolution
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class AnalyticsThrottlerServiceRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<AnalyticsThrottlerServiceRequest>() {
  /**
   * selectName returns a position in this list, and the when branches in fromJson match on that
   * position, so reordering these names silently sends values to the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("deviceId", "deviceName",
      "deviceManufacturer", "deviceModelName", "deviceModelNumber", "deviceYear", "deviceOs",
      "deviceOsVersion", "supportedResolution", "supportedMaxWVSecurityLevel", "custom")

  /**
   * Non-null string adapter shared by the two required fields, deviceId and deviceName.
   */
  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "deviceID")

  /**
   * One nullable adapter serves seven optional string fields: the five device fields after
   * deviceName, the OS version and the security level.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "deviceManufacturer")

  private val nullableDisplayResolutionAdapter: JsonAdapter<DisplayResolution?> =
      moshi.adapter(DisplayResolution::class.java, emptySet(), "deviceDisplayResolution")

  /**
   * Values are typed Any, so Moshi decodes them generically; for example, a JSON number such as 5
   * comes back as the Double 5.0.
   */
  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> = moshi.adapter(
      Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(),
      "customParameters")

  override fun toString(): String = buildString(54) {
    append("GeneratedJsonAdapter(").append("AnalyticsThrottlerServiceRequest").append(')')
  }

  /**
   * A repeated key overwrites the earlier value, so the last occurrence wins.
   */
  override fun fromJson(reader: JsonReader): AnalyticsThrottlerServiceRequest {
    var deviceId: String? = null
    var deviceName: String? = null
    var deviceManufacturer: String? = null
    var deviceModelName: String? = null
    var deviceModelNumber: String? = null
    var deviceYear: String? = null
    var deviceOs: String? = null
    var deviceOsVersion: String? = null
    var supportedResolution: DisplayResolution? = null
    var supportedMaxWVSecurityLevel: String? = null
    var custom: Map<String, Any>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for a required field throws here at once; an absent key is only
        // detected after the loop, when the object is built.
        0 -> deviceId = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("deviceID", "deviceId", reader)
        1 -> deviceName = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("deviceType", "deviceName", reader)
        2 -> deviceManufacturer = nullableStringAdapter.fromJson(reader)
        3 -> deviceModelName = nullableStringAdapter.fromJson(reader)
        4 -> deviceModelNumber = nullableStringAdapter.fromJson(reader)
        5 -> deviceYear = nullableStringAdapter.fromJson(reader)
        6 -> deviceOs = nullableStringAdapter.fromJson(reader)
        7 -> deviceOsVersion = nullableStringAdapter.fromJson(reader)
        8 -> supportedResolution = nullableDisplayResolutionAdapter.fromJson(reader)
        9 -> supportedMaxWVSecurityLevel = nullableStringAdapter.fromJson(reader)
        10 -> custom = nullableMapOfStringAnyAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys are skipped along with their whole value, so extra keys do not fail the
          // parse.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A required field that never appeared throws missingProperty; for example, {"deviceId":"a"}
    // fails on deviceType and deviceName, while every optional field may be absent and stays null.
    return AnalyticsThrottlerServiceRequest(
        deviceID = deviceId ?: throw Util.missingProperty("deviceID", "deviceId", reader),
        deviceType = deviceName ?: throw Util.missingProperty("deviceType", "deviceName", reader),
        deviceManufacturer = deviceManufacturer,
        deviceModelName = deviceModelName,
        deviceModelNumber = deviceModelNumber,
        deviceYear = deviceYear,
        deviceOs = deviceOs,
        deviceOsVersion = deviceOsVersion,
        deviceDisplayResolution = supportedResolution,
        deviceWidevineDRMSecurityLevel = supportedMaxWVSecurityLevel,
        customParameters = custom
    )
  }

  /**
   * Throws on a null value instead of writing JSON null; callers needing nulls must wrap this
   * adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: AnalyticsThrottlerServiceRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("deviceId")
    stringAdapter.toJson(writer, value.deviceID)
    writer.name("deviceName")
    stringAdapter.toJson(writer, value.deviceType)
    // Whether a null optional value still writes its name depends on the writer's serializeNulls
    // setting.
    writer.name("deviceManufacturer")
    nullableStringAdapter.toJson(writer, value.deviceManufacturer)
    writer.name("deviceModelName")
    nullableStringAdapter.toJson(writer, value.deviceModelName)
    writer.name("deviceModelNumber")
    nullableStringAdapter.toJson(writer, value.deviceModelNumber)
    writer.name("deviceYear")
    nullableStringAdapter.toJson(writer, value.deviceYear)
    writer.name("deviceOs")
    nullableStringAdapter.toJson(writer, value.deviceOs)
    writer.name("deviceOsVersion")
    nullableStringAdapter.toJson(writer, value.deviceOsVersion)
    // The JSON names written here mirror the options list, so a round trip through toJson and
    // fromJson keeps every field.
    writer.name("supportedResolution")
    nullableDisplayResolutionAdapter.toJson(writer, value.deviceDisplayResolution)
    writer.name("supportedMaxWVSecurityLevel")
    nullableStringAdapter.toJson(writer, value.deviceWidevineDRMSecurityLevel)
    writer.name("custom")
    nullableMapOfStringAnyAdapter.toJson(writer, value.customParameters)
    writer.endObject()
  }
}
