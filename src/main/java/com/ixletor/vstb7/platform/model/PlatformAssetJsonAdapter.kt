/*
 * Reads and writes PlatformAsset as a JSON object through Moshi, with one delegate adapter per
 * property type. fromJson gathers values into locals and clears one mask bit for each optional
 * property it finds. If every optional property was present, it calls the primary constructor.
 * Otherwise it calls the Kotlin default-arguments constructor, found by cached reflection, so
 * absent properties take their declared defaults. toJson writes all fifteen properties in a fixed
 * order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JsonAdapter for [PlatformAsset].
 */
public class PlatformAssetJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PlatformAsset>() {
  /**
   * The position in this list is the index selectName returns, so 0 is mediaID and 14 is custom.
   * Any reordering or insertion must be mirrored in the when branches of fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("mediaID",
      "mediaType",
      "consumptionType",
      "catalogType",
      "drmType",
      "delivery",
      "quality",
      "playbackMode",
      "primaryContentId",
      "eventId",
      "startTime",
      "endTime",
      "disableSsai",
      "urlParameters",
      "custom")

  /**
   * This non-null String adapter is shared by mediaID and catalogType.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "mediaID")

  private val mediaTypeAdapter: JsonAdapter<MediaType> =
      moshi.adapter<MediaType>(MediaType::class.java, emptySet(), "mediaType")

  private val consumptionTypeAdapter: JsonAdapter<ConsumptionType> =
      moshi.adapter<ConsumptionType>(ConsumptionType::class.java, emptySet(), "consumptionType")

  private val drmTypeAdapter: JsonAdapter<DrmType> =
      moshi.adapter<DrmType>(DrmType::class.java, emptySet(), "drmType")

  private val deliveryAdapter: JsonAdapter<Delivery> =
      moshi.adapter<Delivery>(Delivery::class.java, emptySet(), "delivery")

  private val nullableQualityAdapter: JsonAdapter<Quality?> =
      moshi.adapter<Quality?>(Quality::class.java, emptySet(), "quality")

  private val nullablePlaybackModeAdapter: JsonAdapter<PlaybackMode?> =
      moshi.adapter<PlaybackMode?>(PlaybackMode::class.java, emptySet(), "playbackMode")

  /**
   * One nullable String adapter serves primaryContentId, eventId, startTime and endTime.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter<String?>(String::class.java, emptySet(), "primaryContentId")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter<Boolean>(Boolean::class.java, emptySet(), "disableSsai")

  private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
      moshi.adapter<Map<String, String>?>(Types.newParameterizedType(Map::class.java,
      String::class.java, String::class.java), emptySet(), "urlParameters")

  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter<Map<String, Any>?>(Types.newParameterizedType(Map::class.java, String::class.java,
      Any::class.java), emptySet(), "custom")

  /**
   * The defaults constructor is looked up on the first parse that lacks an optional property and
   * reused after that. The field is volatile so a reference stored by one thread is seen by
   * others.
   */
  @Volatile
  private var constructorRef: Constructor<PlatformAsset>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("PlatformAsset").append(')') }

  /**
   * Throws when mediaID, mediaType, consumptionType or catalogType is absent, or when any non-null
   * property is an explicit JSON null. A repeated key keeps its last value.
   */
  override fun fromJson(reader: JsonReader): PlatformAsset {
    var mediaID: String? = null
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
    // This starts as false rather than null, so the defaults constructor's primitive parameter
    // always receives a Boolean. When the key is absent, its bit stays set and the declared
    // default is used instead.
    var disableSsai: Boolean? = false
    var urlParameters: Map<String, String>? = null
    var custom: Map<String, Any>? = null
    // Bit i stands for constructor parameter i, and a set bit tells the defaults constructor to
    // use that parameter's default. Reading property 4 to 14 clears its bit. Bits 0 to 3 belong to
    // required properties and stay set.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> mediaID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mediaID", "mediaID",
            reader)
        1 -> mediaType = mediaTypeAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("mediaType", "mediaType", reader)

        2 -> consumptionType = consumptionTypeAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("consumptionType", "consumptionType", reader)

        3 -> catalogType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("catalogType",
            "catalogType", reader)

        4 -> {
          drmType = drmTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("drmType", "drmType", reader)
          mask0 = mask0 and 0x00000010.inv()
        }

        5 -> {
          delivery = deliveryAdapter.fromJson(reader) ?: throw Util.unexpectedNull("delivery", "delivery", reader)
          mask0 = mask0 and 0x00000020.inv()
        }

        6 -> {
          // An explicit JSON null is accepted and still clears bit 0x40. The constructor then
          // receives null rather than any declared default; only an absent key falls back to the
          // default.
          quality = nullableQualityAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000040.inv()
        }

        7 -> {
          playbackMode = nullablePlaybackModeAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000080.inv()
        }

        8 -> {
          primaryContentId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000100.inv()
        }

        9 -> {
          eventId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000200.inv()
        }

        10 -> {
          startTime = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000400.inv()
        }

        11 -> {
          endTime = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000800.inv()
        }

        12 -> {
          disableSsai = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("disableSsai", "disableSsai", reader)

          mask0 = mask0 and 0x00001000.inv()
        }

        13 -> {
          urlParameters = nullableMapOfStringStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00002000.inv()
        }

        14 -> {
          custom = nullableMapOfStringAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0x00004000.inv()
        }

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // selectName does not consume an unmatched name, hence the skipName above. skipValue
          // then discards the whole value, however nested, so unknown keys never fail the parse.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffff800f has bits 4 to 14 clear and all others set, which happens only when all eleven
    // optional keys appeared. Example: with only drmType absent, bit 0x10 stays set, mask0 is
    // 0xffff801f, and the else branch runs.
    if (mask0 == 0xffff800f.toInt()) {
      // A matching mask means drmType, delivery and disableSsai were each assigned a non-null
      // value, so the non-null assertions below hold. The four required fields are still checked
      // for absence.
      return PlatformAsset(
        mediaID = mediaID ?: throw Util.missingProperty("mediaID", "mediaID", reader),
        mediaType = mediaType ?: throw Util.missingProperty("mediaType", "mediaType", reader),
        consumptionType = consumptionType ?: throw Util.missingProperty("consumptionType", "consumptionType", reader),
        catalogType = catalogType ?: throw Util.missingProperty("catalogType", "catalogType", reader),
        drmType = drmType!!,
        delivery = delivery!!,
        quality = quality,
        playbackMode = playbackMode,
        primaryContentId = primaryContentId,
        eventId = eventId,
        startTime = startTime,
        endTime = endTime,
        disableSsai = disableSsai!!,
        urlParameters = urlParameters,
        custom = custom
      )
    } else {
      // The parameter list is the fifteen property types followed by the Int mask and
      // DefaultConstructorMarker, which is the shape of Kotlin's default-arguments constructor. It
      // must change whenever PlatformAsset's properties change.
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?: PlatformAsset::class.java.getDeclaredConstructor(String::class.java, MediaType::class.java,
          ConsumptionType::class.java, String::class.java, DrmType::class.java, Delivery::class.java,
          Quality::class.java, PlaybackMode::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, Boolean::class.javaPrimitiveType, Map::class.java,
          Map::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it }
      // Optional locals may be null here; a set mask bit makes the constructor ignore them. The
      // trailing null fills the DefaultConstructorMarker slot.
      return localConstructor.newInstance(
          mediaID ?: throw Util.missingProperty("mediaID", "mediaID", reader),
          mediaType ?: throw Util.missingProperty("mediaType", "mediaType", reader),
          consumptionType ?: throw Util.missingProperty("consumptionType", "consumptionType", reader),
          catalogType ?: throw Util.missingProperty("catalogType", "catalogType", reader),
          drmType,
          delivery,
          quality,
          playbackMode,
          primaryContentId,
          eventId,
          startTime,
          endTime,
          disableSsai,
          urlParameters,
          custom,
          mask0,
          null
      )
    }
  }

  /**
   * Null-valued properties go to their nullable adapters. Whether their names appear in the output
   * depends on the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: PlatformAsset?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("mediaID")
    stringAdapter.toJson(writer, value_.mediaID)
    writer.name("mediaType")
    mediaTypeAdapter.toJson(writer, value_.mediaType)
    writer.name("consumptionType")
    consumptionTypeAdapter.toJson(writer, value_.consumptionType)
    writer.name("catalogType")
    stringAdapter.toJson(writer, value_.catalogType)
    writer.name("drmType")
    drmTypeAdapter.toJson(writer, value_.drmType)
    writer.name("delivery")
    deliveryAdapter.toJson(writer, value_.delivery)
    writer.name("quality")
    nullableQualityAdapter.toJson(writer, value_.quality)
    writer.name("playbackMode")
    nullablePlaybackModeAdapter.toJson(writer, value_.playbackMode)
    writer.name("primaryContentId")
    nullableStringAdapter.toJson(writer, value_.primaryContentId)
    writer.name("eventId")
    nullableStringAdapter.toJson(writer, value_.eventId)
    writer.name("startTime")
    nullableStringAdapter.toJson(writer, value_.startTime)
    writer.name("endTime")
    nullableStringAdapter.toJson(writer, value_.endTime)
    writer.name("disableSsai")
    booleanAdapter.toJson(writer, value_.disableSsai)
    writer.name("urlParameters")
    nullableMapOfStringStringAdapter.toJson(writer, value_.urlParameters)
    writer.name("custom")
    nullableMapOfStringAnyAdapter.toJson(writer, value_.custom)
    writer.endObject()
  }
}
