/*
 * Reads and writes HeartbeatResponse as a JSON object through Moshi, mapping short wire names such
 * as pgmId and pgmBlackout onto the model's program-prefixed properties. Each value goes through a
 * child adapter that the constructor builds once from the Moshi instance for that value's type.
 * While reading, each recognised key clears one bit of an int mask, so the mask records which of
 * the sixteen keys appeared. A complete mask goes to the plain constructor; any other mask goes to
 * a constructor found by reflection, which gives the absent properties their Kotlin defaults.
 * Writing emits all sixteen keys in a fixed order.
 */
package com.ixletor.vstb7.heartbeat.model

import com.ixletor.vstb7.player.event.BlackoutAction
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class HeartbeatResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<HeartbeatResponse>() {
  /**
   * The position of each name is the index selectName returns and also the mask bit that index
   * clears, so reordering this list means renumbering the when branches and their mask constants
   * together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("heartbeatToken", "blackoutUrl",
      "blackoutAction", "liveStartTime", "liveEndTime", "pgmId", "pgmStartTime", "pgmEndTime",
      "pgmBlackout", "livePlaybackMode", "heartbeatAction", "live360Enabled", "live360StartTime",
      "live360EndTime", "live360ContentId", "custom")

  /**
   * Shared by all ten string-valued keys, both when reading and when writing.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "heartbeatToken")

  private val nullableBlackoutActionAdapter: JsonAdapter<BlackoutAction?> =
      moshi.adapter(BlackoutAction::class.java, emptySet(), "blackoutAction")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.java,
      emptySet(), "programBlackout")

  private val nullablePlaybackModeAdapter: JsonAdapter<PlaybackMode?> =
      moshi.adapter(PlaybackMode::class.java, emptySet(), "livePlaybackMode")

  private val nullableHeartbeatActionAdapter: JsonAdapter<HeartbeatAction?> =
      moshi.adapter(HeartbeatAction::class.java, emptySet(), "heartbeatAction")

  /**
   * Typed as Map<String, Any> so that custom can hold an arbitrary JSON object, whose inner values
   * come from whatever adapter Moshi supplies for Any.
   */
  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any?>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "custom")

  @Volatile
  private var constructorRef: Constructor<HeartbeatResponse>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("HeartbeatResponse").append(')')
  }

  /**
   * Expects the reader to be at the start of a JSON object and leaves it just past the matching
   * end. Keys may come in any order, unknown keys are skipped, and a repeated key keeps its later
   * value.
   */
  override fun fromJson(reader: JsonReader): HeartbeatResponse {
      reader.beginObject()
      var heartbeatToken: String? = null
      var blackoutUrl: String? = null
      var blackoutAction: BlackoutAction? = null
      var liveStartTime: String? = null
      var liveEndTime: String? = null
      var programId: String? = null
      var programStartTime: String? = null
      var programEndTime: String? = null
      var programBlackout: Boolean? = null
      var livePlaybackMode: PlaybackMode? = null
      var heartbeatAction: HeartbeatAction? = null
      var live360Enabled: Boolean? = null
      var live360StartTime: String? = null
      var live360EndTime: String? = null
      var live360ContentId: String? = null
      var custom: Map<String, Any?>? = null
      // Starts with every bit set, meaning every property is absent; only the low sixteen bits are
      // ever cleared, one per key.
      var mask0 = -1
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              0 -> {
                  heartbeatToken = nullableStringAdapter.fromJson(reader)
                  // Clearing bit 0 marks heartbeatToken as present. An explicit JSON null also
                  // clears it, so the property becomes null instead of taking its default. Each
                  // branch below clears the bit that matches its options index.
                  mask0 = mask0 and 0xfffffffe.toInt()
              }
              1 -> {
                  blackoutUrl = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and 0xfffffffd.toInt()
              }
              2 -> {
                  blackoutAction = nullableBlackoutActionAdapter.fromJson(reader)
                  mask0 = mask0 and 0xfffffffb.toInt()
              }
              3 -> {
                  liveStartTime = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and 0xfffffff7.toInt()
              }
              4 -> {
                  liveEndTime = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and 0xffffffef.toInt()
              }
              5 -> {
                  programId = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and 0xffffffdf.toInt()
              }
              6 -> {
                  programStartTime = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and 0xffffffbf.toInt()
              }
              7 -> {
                  programEndTime = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and 0xffffff7f.toInt()
              }
              8 -> {
                  programBlackout = nullableBooleanAdapter.fromJson(reader)
                  mask0 = mask0 and 0xfffffeff.toInt()
              }
              9 -> {
                  livePlaybackMode = nullablePlaybackModeAdapter.fromJson(reader)
                  mask0 = mask0 and 0xfffffdff.toInt()
              }
              10 -> {
                  heartbeatAction = nullableHeartbeatActionAdapter.fromJson(reader)
                  mask0 = mask0 and 0xfffffbff.toInt()
              }
              11 -> {
                  live360Enabled = nullableBooleanAdapter.fromJson(reader)
                  mask0 = mask0 and 0xfffff7ff.toInt()
              }
              12 -> {
                  live360StartTime = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and 0xffffefff.toInt()
              }
              13 -> {
                  live360EndTime = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and 0xffffdfff.toInt()
              }
              14 -> {
                  live360ContentId = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and 0xffffbfff.toInt()
              }
              15 -> {
                  custom = nullableMapOfStringAnyAdapter.fromJson(reader)
                  mask0 = mask0 and 0xffff7fff.toInt()
              }
              -1 -> {
                  // Unknown name, skip it.
                  reader.skipName()
                  // skipName drops the unrecognised key and skipValue discards its whole value,
                  // nested content included, so the reader stays aligned for the next key.
                  reader.skipValue()
              }
          }
      }
      reader.endObject()
      // Equals 0xffff0000 only when all sixteen keys were read. Example: a body with only
      // heartbeatToken and pgmId clears bits 0 and 5, leaving 0xffffffde, so the else branch runs
      // and the other fourteen properties take their defaults.
      if (mask0 == 0xffff0000.toInt()) {
          // Every property was supplied, so the ordinary constructor is called without reflection.
          return HeartbeatResponse(
              heartbeatToken = heartbeatToken,
              blackoutUrl = blackoutUrl,
              blackoutAction = blackoutAction,
              liveStartTime = liveStartTime,
              liveEndTime = liveEndTime,
              programId = programId,
              programStartTime = programStartTime,
              programEndTime = programEndTime,
              programBlackout = programBlackout,
              livePlaybackMode = livePlaybackMode,
              heartbeatAction = heartbeatAction,
              live360Enabled = live360Enabled,
              live360StartTime = live360StartTime,
              live360EndTime = live360EndTime,
              live360ContentId = live360ContentId,
              custom = custom
          )
      } else {
          // Looks up the constructor whose parameters are the sixteen property types followed by
          // an int mask and a marker, the form Kotlin uses to apply default arguments. The list
          // must match the property order exactly, with booleans given as java.lang.Boolean, or
          // getDeclaredConstructor throws.
          @Suppress("UNCHECKED_CAST")
          val localConstructor = this.constructorRef ?: HeartbeatResponse::class.java.getDeclaredConstructor(String::class.java, String::class.java, BlackoutAction::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, java.lang.Boolean::class.java,
              PlaybackMode::class.java, HeartbeatAction::class.java, java.lang.Boolean::class.java, String::class.java, String::class.java, String::class.java, Map::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
              .also { this.constructorRef = it }
          // Each set bit in mask0 tells the constructor to use the default for that slot and
          // ignore the null passed there. The trailing null fills the marker parameter.
          return localConstructor.newInstance(
              heartbeatToken,
              blackoutUrl,
              blackoutAction,
              liveStartTime,
              liveEndTime,
              programId,
              programStartTime,
              programEndTime,
              programBlackout,
              livePlaybackMode,
              heartbeatAction,
              live360Enabled,
              live360StartTime,
              live360EndTime,
              live360ContentId,
              custom,
              mask0,
              null
          )
      }
  }

  /**
   * Rejects a null value at once, so callers that need null support wrap the adapter with
   * nullSafe. Null properties are passed to the child adapters as null, and whether they appear in
   * the output depends on the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: HeartbeatResponse?) {
      if (value_ == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("heartbeatToken")
      nullableStringAdapter.toJson(writer, value_.heartbeatToken)
      writer.name("blackoutUrl")
      nullableStringAdapter.toJson(writer, value_.blackoutUrl)
      writer.name("blackoutAction")
      nullableBlackoutActionAdapter.toJson(writer, value_.blackoutAction)
      writer.name("liveStartTime")
      nullableStringAdapter.toJson(writer, value_.liveStartTime)
      writer.name("liveEndTime")
      nullableStringAdapter.toJson(writer, value_.liveEndTime)
      // The wire name is pgmId although the property is programId, and the other pgm keys map the
      // same way. A rename must change both the options list and these names.
      writer.name("pgmId")
      nullableStringAdapter.toJson(writer, value_.programId)
      writer.name("pgmStartTime")
      nullableStringAdapter.toJson(writer, value_.programStartTime)
      writer.name("pgmEndTime")
      nullableStringAdapter.toJson(writer, value_.programEndTime)
      writer.name("pgmBlackout")
      nullableBooleanAdapter.toJson(writer, value_.programBlackout)
      writer.name("livePlaybackMode")
      nullablePlaybackModeAdapter.toJson(writer, value_.livePlaybackMode)
      writer.name("heartbeatAction")
      nullableHeartbeatActionAdapter.toJson(writer, value_.heartbeatAction)
      writer.name("live360Enabled")
      nullableBooleanAdapter.toJson(writer, value_.live360Enabled)
      writer.name("live360StartTime")
      nullableStringAdapter.toJson(writer, value_.live360StartTime)
      writer.name("live360EndTime")
      nullableStringAdapter.toJson(writer, value_.live360EndTime)
      writer.name("live360ContentId")
      nullableStringAdapter.toJson(writer, value_.live360ContentId)
      writer.name("custom")
      nullableMapOfStringAnyAdapter.toJson(writer, value_.custom)
      writer.endObject()
  }
}
