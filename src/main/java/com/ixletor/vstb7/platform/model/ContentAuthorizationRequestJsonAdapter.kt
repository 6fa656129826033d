/*
 * Converts ContentAuthorizationRequest to and from JSON with Moshi, mapping each Kotlin property
 * to its JSON key (deviceType is read from "deviceName", primaryContentId from "prid", and so on).
 * The adapters for each property type are fetched from the Moshi instance once, when the adapter
 * is built, and reused on every call. fromJson reads keys in any order into local variables and
 * records in a bitmask which defaulted parameters it saw. It then calls the primary constructor,
 * or, when a defaulted parameter was absent, the Kotlin defaults constructor, which is found by
 * reflection and cached in constructorRef. toJson writes every property back under the same keys.
 */
package com.ixletor.vstb7.platform.model

import com.ixletor.vstb7.platform.DisplayResolution
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ContentAuthorizationRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ContentAuthorizationRequest>() {
  /**
   * Position i in this list is the value selectName returns in fromJson, so inserting or
   * reordering a key shifts every when branch after it; for example "prid" at index 17 feeds
   * primaryContentId.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("deviceName",
      "deviceId", "deviceManufacturer", "deviceModelName", "deviceModelNumber", "deviceYear",
      "deviceOs", "deviceOsVersion", "proxyDeviceId", "contentId", "mediaFormat", "contentTypeId",
      "catalogType", "drm", "delivery", "quality", "playbackMode", "prid", "eventId", "startTime",
      "endTime", "disableSsai", "supportedResolution", "supportedAudio", "supportedAudioCodecs",
      "supportedVideoCodecs", "urlParameters", "supportedMaxWVSecurityLevel", "custom")

  /**
   * One adapter serves every non-nullable String property (deviceType, deviceID, contentID,
   * catalogType, supportedAudio); the caller, not the adapter, turns a null result into an error.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "deviceType")

  /**
   * Serves every nullable String property; a JSON null comes back as a Kotlin null and is stored
   * as is.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "deviceManufacturer")

  private val mediaTypeAdapter: JsonAdapter<MediaType> = moshi.adapter(MediaType::class.java,
      emptySet(), "mediaType")

  private val consumptionTypeAdapter: JsonAdapter<ConsumptionType> =
      moshi.adapter(ConsumptionType::class.java, emptySet(), "consumptionType")

  private val drmTypeAdapter: JsonAdapter<DrmType> = moshi.adapter(DrmType::class.java,
      emptySet(), "drmType")

  private val deliveryAdapter: JsonAdapter<Delivery> = moshi.adapter(Delivery::class.java,
      emptySet(), "delivery")

  private val nullableQualityAdapter: JsonAdapter<Quality?> = moshi.adapter(Quality::class.java,
      emptySet(), "quality")

  private val nullablePlaybackModeAdapter: JsonAdapter<PlaybackMode?> =
      moshi.adapter(PlaybackMode::class.java, emptySet(), "playbackMode")

  private val displayResolutionAdapter: JsonAdapter<DisplayResolution> =
      moshi.adapter(DisplayResolution::class.java, emptySet(), "supportedResolution")

  /**
   * Looked up by a parameterized Map<String, String> type, so both keys and values are read and
   * written as strings.
   */
  private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "urlParameters")

  /**
   * The values of custom are typed Any, so their Kotlin types come from Moshi's adapter for Object
   * rather than from this class.
   */
  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "custom")

  @Volatile
  private var constructorRef: Constructor<ContentAuthorizationRequest>? = null

  /**
   * Capacity 49 presizes the builder for the fixed text: "GeneratedJsonAdapter(" is 21 characters,
   * the class name 27 and ")" 1.
   */
  override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("ContentAuthorizationRequest").append(')')
      }

  /**
   * Consumes one JSON object from reader and builds one request; it throws if a required key is
   * absent or holds null, and skips keys it does not know.
   */
  override fun fromJson(reader: JsonReader): ContentAuthorizationRequest {
    // Every property starts as null, so after the loop null means the key was absent or held a
    // JSON null; for defaulted parameters the mask tells these two cases apart.
    var deviceType: String? = null
    var deviceID: String? = null
    var deviceManufacturer: String? = null
    var deviceModelName: String? = null
    var deviceModelNumber: String? = null
    var deviceYear: String? = null
    var deviceOs: String? = null
    var deviceOsVersion: String? = null
    var proxyDeviceID: String? = null
    var contentID: String? = null
    var mediaType: MediaType? = null
    var consumptionType: ConsumptionType? = null
    var catalogType: String? = null
    var drmType: DrmType? = null
    var delivery: Delivery? = null
    var quality: Quality? = null
    var playbackMode: PlaybackMode? = null
    var primaryContentId: String? = null
    var eventId: String? = null
    var startTime: String? = null
    var endTime: String? = null
    var disableSSAI: String? = null
    var supportedResolution: DisplayResolution? = null
    var supportedAudio: String? = null
    var supportedAudioCodecs: String? = null
    var supportedVideoCodecs: String? = null
    var urlParameters: Map<String, String>? = null
    var supportedMaxWVSecurityLevel: String? = null
    var custom: Map<String, Any>? = null
    // A cleared bit marks a parameter with a default value that was present in the JSON
    var mask0 = -1
    // The reader must be positioned at an object; beginObject and the matching endObject fail on
    // any other token.
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the key's index within options, or -1 for any other key; a key seen
      // twice is read twice, and the later value wins.
      when (reader.selectName(options)) {
        // Non-nullable properties with no default fail at once on a JSON null through
        // unexpectedNull, which names both the Kotlin property and the JSON key.
        0 -> deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType",
            "deviceName", reader)
        1 -> deviceID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceID",
            "deviceId", reader)
        // Defaulted nullable properties clear their own bit (here bit 2) whenever the key appears,
        // even with a null value, so an explicit null replaces the constructor default instead of
        // falling back to it.
        2 -> {
          deviceManufacturer = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          deviceModelName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          deviceModelNumber = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
          deviceYear = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          deviceOs = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> {
          deviceOsVersion = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 7).inv()
        }
        8 -> {
          proxyDeviceID = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 8).inv()
        }
        9 -> contentID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contentID",
            "contentId", reader)
        10 -> mediaType = mediaTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mediaType",
            "mediaFormat", reader)
        11 -> consumptionType = consumptionTypeAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("consumptionType", "contentTypeId", reader)
        12 -> catalogType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("catalogType",
            "catalogType", reader)
        13 -> drmType = drmTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("drmType", "drm",
            reader)
        // delivery is the only property that is both non-nullable and defaulted: a JSON null still
        // throws, and only a real value reaches the line that clears bit 14.
        14 -> {
          delivery = deliveryAdapter.fromJson(reader) ?: throw Util.unexpectedNull("delivery",
              "delivery", reader)
          mask0 = mask0 and (1 shl 14).inv()
        }
        // quality is nullable but has no default and clears no bit, so an absent "quality" leaves
        // it null and bit 15 stays set.
        15 -> quality = nullableQualityAdapter.fromJson(reader)
        16 -> {
          playbackMode = nullablePlaybackModeAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 16).inv()
        }
        17 -> {
          primaryContentId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 17).inv()
        }
        18 -> {
          eventId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 18).inv()
        }
        19 -> {
          startTime = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 19).inv()
        }
        20 -> {
          endTime = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 20).inv()
        }
        21 -> {
          disableSSAI = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 21).inv()
        }
        // supportedResolution and supportedAudio are required like deviceType, and their bits 22
        // and 23 stay set.
        22 -> supportedResolution = displayResolutionAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("supportedResolution", "supportedResolution", reader)
        23 -> supportedAudio = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("supportedAudio",
            "supportedAudio", reader)
        24 -> {
          supportedAudioCodecs = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 24).inv()
        }
        25 -> {
          supportedVideoCodecs = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 25).inv()
        }
        26 -> {
          urlParameters = nullableMapOfStringStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 26).inv()
        }
        27 -> {
          supportedMaxWVSecurityLevel = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 27).inv()
        }
        28 -> {
          custom = nullableMapOfStringAnyAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 28).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue discards the whole value, including nested objects or arrays, so the next
          // loop step starts at the next key.
          reader.skipValue()
        }
      }
    }
    // After endObject the reader sits just past this object, ready for the caller's next token.
    reader.endObject()
    // The expected value is the initial -1 with exactly the 19 defaulted bits (2–8, 14, 16–21,
    // 24–28) cleared. That leaves bits 0, 1, 9–13, 15, 22, 23 and 29–31 set, which gives
    // 0xE0C0BE03. A match also means delivery was read non-null, so the cast below cannot fail.
    // Any absent defaulted key leaves its bit set and sends control to the else branch.
    if (mask0 == 0xe0c0be03.toInt()) {
      // Every parameter with a default was present, so the constructor can be called directly
      return ContentAuthorizationRequest(
          deviceType = deviceType ?: throw Util.missingProperty("deviceType", "deviceName", reader),
          deviceID = deviceID ?: throw Util.missingProperty("deviceID", "deviceId", reader),
          deviceManufacturer = deviceManufacturer,
          deviceModelName = deviceModelName,
          deviceModelNumber = deviceModelNumber,
          deviceYear = deviceYear,
          deviceOs = deviceOs,
          deviceOsVersion = deviceOsVersion,
          proxyDeviceID = proxyDeviceID,
          contentID = contentID ?: throw Util.missingProperty("contentID", "contentId", reader),
          mediaType = mediaType ?: throw Util.missingProperty("mediaType", "mediaFormat", reader),
          consumptionType = consumptionType ?: throw Util.missingProperty("consumptionType", "contentTypeId", reader),
          catalogType = catalogType ?: throw Util.missingProperty("catalogType", "catalogType", reader),
          drmType = drmType ?: throw Util.missingProperty("drmType", "drm", reader),
          delivery = delivery as Delivery,
          quality = quality,
          playbackMode = playbackMode,
          primaryContentId = primaryContentId,
          eventId = eventId,
          startTime = startTime,
          endTime = endTime,
          disableSSAI = disableSSAI,
          supportedResolution = supportedResolution
              ?: throw Util.missingProperty("supportedResolution", "supportedResolution", reader),
          supportedAudio = supportedAudio ?: throw Util.missingProperty("supportedAudio",
              "supportedAudio", reader),
          supportedAudioCodecs = supportedAudioCodecs,
          supportedVideoCodecs = supportedVideoCodecs,
          urlParameters = urlParameters,
          supportedMaxWVSecurityLevel = supportedMaxWVSecurityLevel,
          custom = custom
      )
    } else {
      // Missing parameters take their defaults through the synthetic defaults constructor
      val localConstructor: Constructor<ContentAuthorizationRequest> = this.constructorRef
          ?: ContentAuthorizationRequest::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, MediaType::class.java, ConsumptionType::class.java, String::class.java,
          DrmType::class.java, Delivery::class.java, Quality::class.java, PlaybackMode::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, DisplayResolution::class.java, String::class.java, String::class.java,
          String::class.java, Map::class.java, String::class.java, Map::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          // Caching the constructor means the reflective lookup runs only until the first stored
          // result. Its parameter list must match the primary constructor's 29 types, followed by
          // the int mask and DefaultConstructorMarker.
          this.constructorRef = it }
      // Arguments follow constructor order. mask0 is the defaults bitmask: a set bit makes Kotlin
      // use that parameter's default and ignore the value passed, and the trailing null fills the
      // marker slot. Required properties are still checked here, so a missing "deviceName" throws
      // missingProperty in either branch.
      return localConstructor.newInstance(
          deviceType ?: throw Util.missingProperty("deviceType", "deviceName", reader),
          deviceID ?: throw Util.missingProperty("deviceID", "deviceId", reader),
          deviceManufacturer,
          deviceModelName,
          deviceModelNumber,
          deviceYear,
          deviceOs,
          deviceOsVersion,
          proxyDeviceID,
          contentID ?: throw Util.missingProperty("contentID", "contentId", reader),
          mediaType ?: throw Util.missingProperty("mediaType", "mediaFormat", reader),
          consumptionType ?: throw Util.missingProperty("consumptionType", "contentTypeId", reader),
          catalogType ?: throw Util.missingProperty("catalogType", "catalogType", reader),
          drmType ?: throw Util.missingProperty("drmType", "drm", reader),
          delivery,
          quality,
          playbackMode,
          primaryContentId,
          eventId,
          startTime,
          endTime,
          disableSSAI,
          supportedResolution
              ?: throw Util.missingProperty("supportedResolution", "supportedResolution", reader),
          supportedAudio ?: throw Util.missingProperty("supportedAudio", "supportedAudio", reader),
          supportedAudioCodecs,
          supportedVideoCodecs,
          urlParameters,
          supportedMaxWVSecurityLevel,
          custom,
          mask0,
          null
      )
    }
  }

  /**
   * Writes every property under the same JSON keys that fromJson reads, so this method's output
   * parses back through fromJson.
   */
  override fun toJson(writer: JsonWriter, value_: ContentAuthorizationRequest?) {
    // Rejects null instead of writing a JSON null; a nullSafe() wrapper handles nulls before this
    // method is reached.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("deviceName")
    // stringAdapter is typed for non-null String, which type-checks only because deviceType and
    // the other required String properties are non-null.
    stringAdapter.toJson(writer, value_.deviceType)
    writer.name("deviceId")
    stringAdapter.toJson(writer, value_.deviceID)
    writer.name("deviceManufacturer")
    // Nullable fields are passed to their adapter even when null; whether the key then appears in
    // the output depends on the writer's serializeNulls setting.
    nullableStringAdapter.toJson(writer, value_.deviceManufacturer)
    writer.name("deviceModelName")
    nullableStringAdapter.toJson(writer, value_.deviceModelName)
    writer.name("deviceModelNumber")
    nullableStringAdapter.toJson(writer, value_.deviceModelNumber)
    writer.name("deviceYear")
    nullableStringAdapter.toJson(writer, value_.deviceYear)
    writer.name("deviceOs")
    nullableStringAdapter.toJson(writer, value_.deviceOs)
    writer.name("deviceOsVersion")
    nullableStringAdapter.toJson(writer, value_.deviceOsVersion)
    writer.name("proxyDeviceId")
    nullableStringAdapter.toJson(writer, value_.proxyDeviceID)
    writer.name("contentId")
    stringAdapter.toJson(writer, value_.contentID)
    writer.name("mediaFormat")
    mediaTypeAdapter.toJson(writer, value_.mediaType)
    writer.name("contentTypeId")
    consumptionTypeAdapter.toJson(writer, value_.consumptionType)
    writer.name("catalogType")
    stringAdapter.toJson(writer, value_.catalogType)
    writer.name("drm")
    drmTypeAdapter.toJson(writer, value_.drmType)
    writer.name("delivery")
    // delivery is always written, so a value that came from the constructor default is sent
    // explicitly rather than omitted.
    deliveryAdapter.toJson(writer, value_.delivery)
    writer.name("quality")
    nullableQualityAdapter.toJson(writer, value_.quality)
    writer.name("playbackMode")
    nullablePlaybackModeAdapter.toJson(writer, value_.playbackMode)
    writer.name("prid")
    nullableStringAdapter.toJson(writer, value_.primaryContentId)
    writer.name("eventId")
    nullableStringAdapter.toJson(writer, value_.eventId)
    writer.name("startTime")
    nullableStringAdapter.toJson(writer, value_.startTime)
    writer.name("endTime")
    nullableStringAdapter.toJson(writer, value_.endTime)
    writer.name("disableSsai")
    nullableStringAdapter.toJson(writer, value_.disableSSAI)
    writer.name("supportedResolution")
    displayResolutionAdapter.toJson(writer, value_.supportedResolution)
    writer.name("supportedAudio")
    stringAdapter.toJson(writer, value_.supportedAudio)
    writer.name("supportedAudioCodecs")
    nullableStringAdapter.toJson(writer, value_.supportedAudioCodecs)
    writer.name("supportedVideoCodecs")
    nullableStringAdapter.toJson(writer, value_.supportedVideoCodecs)
    writer.name("urlParameters")
    nullableMapOfStringStringAdapter.toJson(writer, value_.urlParameters)
    writer.name("supportedMaxWVSecurityLevel")
    nullableStringAdapter.toJson(writer, value_.supportedMaxWVSecurityLevel)
    writer.name("custom")
    // custom goes through the Map<String, Any> adapter, which writes each value according to its
    // runtime type.
    nullableMapOfStringAnyAdapter.toJson(writer, value_.custom)
    // Closes the object opened by beginObject; each name call above is followed by exactly one
    // value, which the writer requires.
    writer.endObject()
  }
}
