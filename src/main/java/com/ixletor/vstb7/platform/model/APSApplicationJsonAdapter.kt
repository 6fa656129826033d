/*
 * Converts APSApplication objects to and from a JSON object keyed by id, name, domain, bundle,
 * storeurl, content, ext and customExtensions. fromJson reads keys in any order and hands each
 * value to an adapter taken from the Moshi instance in the constructor. toJson writes every field
 * back under the same keys in a fixed order. Seven fields are required and non-null, and
 * customExtensions may be left out. A bit mask records whether customExtensions appeared, which
 * picks between the plain constructor and a cached reflective one that fills in defaults.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
class APSApplicationJsonAdapter(moshi: Moshi) : JsonAdapter<APSApplication>() {
    /**
     * Key order matters: selectName returns the position in this list, so 0 is id and 7 is
     * customExtensions, matching the when branches in fromJson and the bit cleared in the mask.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "domain", "bundle",
        "storeurl", "content", "ext", "customExtensions")

    /**
     * One adapter serves all five string fields; each caller turns a null result into an
     * unexpectedNull error.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    private val aPSContentAdapter: JsonAdapter<APSContent> = moshi.adapter(APSContent::class.java,
        emptySet(), "content")

    private val aPSApplicationExtensionAdapter: JsonAdapter<APSApplicationExtension> =
        moshi.adapter(APSApplicationExtension::class.java, emptySet(), "appExtension")

    /**
     * The adapter is nullable, so a JSON null for customExtensions is stored as null rather than
     * rejected.
     */
    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
        Any::class.java), emptySet(), "customExtensions")

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("APSApplication").append(')')
    }

    override fun fromJson(reader: JsonReader): APSApplication {
        reader.beginObject()
        var id: String? = null
        var name: String? = null
        var domain: String? = null
        var bundle: String? = null
        var storeURL: String? = null
        var content: APSContent? = null
        var appExtension: APSApplicationExtension? = null
        var customExtensions: Map<String, Any>? = null
        // All bits set means every parameter with a default still takes it; only bit 7, for
        // customExtensions, is ever cleared here.
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are dropped together with their whole value, so extra fields in
                    // the payload do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                            reader)
                }
                1 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                            "name", reader)
                }
                2 -> {
                    domain = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("domain", "domain", reader)
                }
                3 -> {
                    bundle = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("bundle", "bundle", reader)
                }
                4 -> {
                    storeURL = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("storeURL", "storeurl", reader)
                }
                5 -> {
                    content = aPSContentAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("content", "content", reader)
                }
                6 -> {
                    appExtension = aPSApplicationExtensionAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("appExtension", "ext", reader)
                }
                7 -> {
                    customExtensions = nullableMapOfStringAnyAdapter.fromJson(reader)
                    // Bit 7 is cleared even when the value read was null, so an explicit null
                    // replaces the default instead of falling back to it.
                    mask = mask and 0xffffff7f.toInt()
                }
            }
        }
        reader.endObject()
        // With the customExtensions key present, -1 and 0xffffff7f gives exactly 0xffffff7f and
        // the plain constructor runs. Without the key, mask stays -1 and the defaults path below
        // is used. Required fields are checked only after the whole object has been read.
        return if (mask == 0xffffff7f.toInt()) {
            APSApplication(
                 id = id ?: throw Util.missingProperty("id", "id", reader),
                 name = name ?: throw Util.missingProperty("name", "name", reader),
                 domain = domain ?: throw Util.missingProperty("domain", "domain", reader),
                 bundle = bundle ?: throw Util.missingProperty("bundle", "bundle", reader),
                 storeURL = storeURL ?: throw Util.missingProperty("storeURL", "storeurl",
                         reader),
                 content = content ?: throw Util.missingProperty("content", "content",
                         reader),
                 appExtension = appExtension ?: throw Util.missingProperty("appExtension",
                         "ext", reader),
                 customExtensions = customExtensions
            )} else {
            // A constructor that takes the mask and a marker is the form Kotlin emits for default
            // arguments; a set bit tells it to use the declared default for that parameter
            // position. It is looked up once and kept in constructorRef.
            @Suppress("DEPRECATION")
            val localConstructor: Constructor<APSApplication> = this.constructorRef ?:
            APSApplication::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    APSContent::class.java, APSApplicationExtension::class.java, Map::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // The argument order must match the parameter types given to getDeclaredConstructor,
            // ending with the mask and a null marker.
            localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                name ?: throw Util.missingProperty("name", "name", reader),
                domain ?: throw Util.missingProperty("domain", "domain", reader),
                bundle ?: throw Util.missingProperty("bundle", "bundle", reader),
                storeURL ?: throw Util.missingProperty("storeURL", "storeurl", reader),
                content ?: throw Util.missingProperty("content", "content", reader),
                appExtension ?: throw Util.missingProperty("appExtension", "ext", reader),
                customExtensions, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: APSApplication?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written, customExtensions included even when null, in the same order as the
        // options list.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("domain")
        stringAdapter.toJson(writer, value_.domain)
        writer.name("bundle")
        stringAdapter.toJson(writer, value_.bundle)
        writer.name("storeurl")
        stringAdapter.toJson(writer, value_.storeURL)
        writer.name("content")
        aPSContentAdapter.toJson(writer, value_.content)
        writer.name("ext")
        aPSApplicationExtensionAdapter.toJson(writer, value_.appExtension)
        writer.name("customExtensions")
        nullableMapOfStringAnyAdapter.toJson(writer, value_.customExtensions)
        writer.endObject()
    }

    /**
     * Volatile makes a constructor cached by one thread visible to others. Threads that race may
     * each repeat the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<APSApplication>? = null
}
