/*
 * Converts LicenseRefreshAsset to and from JSON with Moshi, passing each field to a per-type
 * adapter obtained once at construction. Reading matches key names against a fixed option list and
 * records in a bit mask which defaulted fields appeared. It then calls the constructor directly,
 * or a cached reflective defaults constructor when some were missing. Writing emits all six names
 * in declaration order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/**
 * [JsonAdapter] for [LicenseRefreshAsset].
 */
internal class LicenseRefreshAssetJsonAdapter(moshi: Moshi) :
  JsonAdapter<LicenseRefreshAsset>() {
  /**
   * Filled on the first pass through the defaults path; later reads reuse it instead of repeating
   * the reflective lookup.
   */
  @Volatile
  private var constructorRef: Constructor<LicenseRefreshAsset>? = null
  /**
   * The index order here is what selectName returns and what the when branches in fromJson match,
   * so the two must stay aligned.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("contentId", "drm", "delivery", "licenseUrl",
      "licenseRefreshToken", "drmLicenseRetryCount")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "contentId")
  private val nullableDrmTypeAdapter: JsonAdapter<DrmType?> =
      moshi.adapter(DrmType::class.java, emptySet(), "drm")
  private val nullableDeliveryAdapter: JsonAdapter<Delivery?> =
      moshi.adapter(Delivery::class.java, emptySet(), "delivery")
  private val nullableIntAdapter: JsonAdapter<Int?> =
      moshi.adapter(Int::class.javaObjectType, emptySet(), "drmLicenseRetryCount")

  /**
   * Capacity 41 is the exact length of the result: 21 characters for GeneratedJsonAdapter( plus 19
   * for the class name plus 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("LicenseRefreshAsset").append(')')
  }

  override fun fromJson(reader: JsonReader): LicenseRefreshAsset {
    var contentId: String? = null
    var drm: DrmType? = null
    var delivery: Delivery? = null
    var licenseUrl: String? = null
    var licenseRefreshToken: String? = null
    var drmLicenseRetryCount: Int? = null
    // Every bit starts set. A defaulted field clears its bit (1, 2 or 5) whenever its key is
    // present, even with an explicit null, so that null is kept rather than replaced by the
    // default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown keys are skipped rather than rejected.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit null on a required string throws here, while an absent key is only
          // detected after the object ends.
          contentId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contentId",
              "contentId", reader)
        }
        1 -> {
          drm = nullableDrmTypeAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          delivery = nullableDeliveryAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          licenseUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("licenseUrl",
              "licenseUrl", reader)
        }
        4 -> {
          licenseRefreshToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "licenseRefreshToken", "licenseRefreshToken", reader)
        }
        5 -> {
          drmLicenseRetryCount = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 32.inv()
        }
      }
    }
    reader.endObject()
    // 0xffffffd9 is -1 with bits 1, 2 and 5 cleared (2 + 4 + 32 = 38), which means all three
    // defaulted fields were seen.
    if (mask0 == 0xffffffd9.toInt()) {
      // All parameters with defaults are provided, evaluate the constructor directly
      return LicenseRefreshAsset(
          contentId = contentId ?: throw Util.missingProperty("contentId", "contentId", reader),
          drm = drm,
          delivery = delivery,
          licenseUrl = licenseUrl ?: throw Util.missingProperty("licenseUrl", "licenseUrl", reader),
          licenseRefreshToken = licenseRefreshToken ?:
              throw Util.missingProperty("licenseRefreshToken", "licenseRefreshToken", reader),
          drmLicenseRetryCount = drmLicenseRetryCount
      )
    }
    // Reflectively invoke the synthetic defaults constructor
    val localConstructor: Constructor<LicenseRefreshAsset> = this.constructorRef ?:
        LicenseRefreshAsset::class.java.getDeclaredConstructor(String::class.java, DrmType::class.java,
            Delivery::class.java, String::class.java, String::class.java, Int::class.javaObjectType,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        .also { this.constructorRef = it }
    // The mask tells the synthetic constructor which defaults to apply. For example, if only drm
    // was absent, mask0 is 0xffffffdb, bit 1 stays set, and drm becomes WIDEVINE. The trailing
    // null fills the marker parameter.
    return localConstructor.newInstance(contentId ?: throw Util.missingProperty("contentId",
        "contentId", reader), drm, delivery, licenseUrl ?: throw Util.missingProperty("licenseUrl",
        "licenseUrl", reader), licenseRefreshToken ?: throw Util.missingProperty("licenseRefreshToken",
        "licenseRefreshToken", reader), drmLicenseRetryCount, mask0, null)
  }

  override fun toJson(writer: JsonWriter, value_: LicenseRefreshAsset?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Names are written in constructor order, and each value goes through the same adapter that
    // reads it.
    writer.beginObject()
    writer.name("contentId")
    stringAdapter.toJson(writer, value_.contentId)
    writer.name("drm")
    nullableDrmTypeAdapter.toJson(writer, value_.drm)
    writer.name("delivery")
    nullableDeliveryAdapter.toJson(writer, value_.delivery)
    writer.name("licenseUrl")
    stringAdapter.toJson(writer, value_.licenseUrl)
    writer.name("licenseRefreshToken")
    stringAdapter.toJson(writer, value_.licenseRefreshToken)
    writer.name("drmLicenseRetryCount")
    nullableIntAdapter.toJson(writer, value_.drmLicenseRetryCount)
    writer.endObject()
  }
}
