/*
 * Converts APSVideo objects to and from JSON objects keyed w, h, ext and customExtensions, using a
 * Moshi adapter for each field type. fromJson gathers the fields into nullable locals and records
 * in a bit mask whether customExtensions was present. It then calls the primary constructor when
 * that key was read, or otherwise a defaults constructor found by reflection and cached in
 * constructorRef. Unknown keys are skipped, and a missing or null w, h or ext throws.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class APSVideoJsonAdapter(moshi: Moshi) : JsonAdapter<APSVideo>() {
  /**
   * selectName returns the index of the matched name in this list, so the order must match the
   * when branches in fromJson: w is 0 and customExtensions is 3.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("w", "h", "ext",
      "customExtensions")

  /**
   * One Int adapter serves both w and h.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "width")

  private val videoExtensionAdapter: JsonAdapter<APSVideoExtension> =
      moshi.adapter(APSVideoExtension::class.java, emptySet(), "videoExtension")

  /**
   * Reads customExtensions as a map from String to Any; unlike the other fields, a null result is
   * accepted.
   */
  private val customExtensionsAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "customExtensions")

  /**
   * Holds the defaults constructor after its first lookup; concurrent first calls may each look it
   * up and store an equivalent constructor.
   */
  @Volatile
  private var constructorRef: Constructor<APSVideo>? = null

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("APSVideo").append(')') }

  override fun fromJson(reader: JsonReader): APSVideo {
    var width: Int? = null
    var height: Int? = null
    var videoExtension: APSVideoExtension? = null
    var customExtensions: Map<String, Any>? = null
    // Starts with all bits set, so every parameter counts as not supplied; only bit 3, the
    // customExtensions parameter, is ever cleared.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        // A JSON null for w throws unexpectedNull, which is a different error from the
        // missingProperty thrown when the key is absent.
        0 -> width = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("width", "w", reader)
        1 -> height = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("height", "h",
            reader)
        2 -> videoExtension = videoExtensionAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("videoExtension", "ext", reader)
        3 -> {
          customExtensions = customExtensionsAdapter.fromJson(reader)
          // Clears bit 3 even when the value read was null, so an explicit null is passed through
          // instead of the default; 0xfffffff7 is -1 with bit 3 off.
          mask = mask and 0xfffffff7.toInt()
        }
      }
    }
    reader.endObject()
    // Equal only when customExtensions was read, so the primary constructor can take all four
    // values directly; for an object with only w, h and ext, mask stays -1 and the else branch
    // runs.
    if (mask == 0xfffffff7.toInt()) {
      return APSVideo(width ?: throw Util.missingProperty("width", "w", reader),
          height ?: throw Util.missingProperty("height", "h", reader),
          videoExtension ?: throw Util.missingProperty("videoExtension", "ext", reader),
          customExtensions)
    } else {
      var localConstructor = constructorRef
      if (localConstructor == null) {
        // Parameter types of the defaults constructor: the four fields, then the int mask and the
        // marker type that sets it apart from the primary constructor.
        val constructorParameters = arrayOf<Class<*>?>(Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, APSVideoExtension::class.java, Map::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        localConstructor = APSVideo::class.java.getDeclaredConstructor(*constructorParameters)
        this.constructorRef = localConstructor
      }

      // The required fields are checked on this path as well, so a missing w, h or ext still
      // throws before any object is created.
      if (width == null) { throw Util.missingProperty("width", "w", reader) }
      if (height == null) { throw Util.missingProperty("height", "h", reader) }
      if (videoExtension == null) { throw Util.missingProperty("videoExtension", "ext", reader) }
      // The mask tells the constructor to use the default for customExtensions; the trailing null
      // fills the marker parameter.
      return localConstructor.newInstance(width, height, videoExtension, customExtensions, mask,
          null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: APSVideo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("w")
    intAdapter.toJson(writer, value_.width)
    writer.name("h")
    intAdapter.toJson(writer, value_.height)
    writer.name("ext")
    videoExtensionAdapter.toJson(writer, value_.videoExtension)
    writer.name("customExtensions")
    customExtensionsAdapter.toJson(writer, value_.customExtensions)
    writer.endObject()
  }
}
