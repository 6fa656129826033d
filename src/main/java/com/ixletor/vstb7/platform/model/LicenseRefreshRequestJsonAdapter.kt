/*
 * Converts LicenseRefreshRequest to and from a JSON object with seven fields. fromJson reads names
 * in any order into local variables and rejects an explicit null for any of the five string
 * fields. It also records in a bit mask which of deviceName, deviceId, drm and delivery appeared.
 * When all four appeared it calls the constructor directly; otherwise it calls a defaults
 * constructor found by reflection and cached in constructorRef, so absent ones take the class
 * defaults.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LicenseRefreshRequestJsonAdapter(moshi: Moshi) : JsonAdapter<LicenseRefreshRequest>() {
    /**
     * Index order here is what the when branches in fromJson match: deviceName is 0 through
     * licenseRefreshToken at 6, and any unlisted name selects -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("deviceName", "deviceId",
            "contentId", "drm", "delivery", "licenseUrl", "licenseRefreshToken")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "deviceName")

    /**
     * DrmType and Delivery use nullable adapters, so a JSON null for drm or delivery is read as
     * null instead of failing.
     */
    private val nullableDrmTypeAdapter: JsonAdapter<DrmType?> = moshi.adapter(DrmType::class.java,
            emptySet(), "drm")

    private val nullableDeliveryAdapter: JsonAdapter<Delivery?> = moshi.adapter(Delivery::class.java,
            emptySet(), "delivery")

    override fun toString(): String {
        // Capacity 43 is the exact length: a 21-character prefix, a 21-character class name and
        // one closing parenthesis.
        return StringBuilder(43).run {
            append("GeneratedJsonAdapter(")
            append("LicenseRefreshRequest")
            append(')') }.toString() }

    override fun fromJson(reader: JsonReader): LicenseRefreshRequest {
        reader.beginObject()
        var deviceName: String? = null
        var deviceId: String? = null
        var contentId: String? = null
        var drm: DrmType? = null
        var delivery: Delivery? = null
        var licenseUrl: String? = null
        var licenseRefreshToken: String? = null
        // Every bit starts set, and reading a field clears its bit: 0x1 deviceName, 0x2 deviceId,
        // 0x8 drm, 0x10 delivery. The bits for contentId, licenseUrl and licenseRefreshToken are
        // never cleared.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown names are skipped together with their whole value, so extra fields
                    // are tolerated.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    deviceName = stringAdapter.fromJson(reader)
                    // An explicit null is an error, while an absent deviceName is allowed and
                    // falls through to the mask check.
                    if (deviceName == null) {
                        throw Util.unexpectedNull("deviceName", "deviceName", reader)
                    }
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    deviceId = stringAdapter.fromJson(reader)
                    if (deviceId == null) {
                        throw Util.unexpectedNull("deviceId", "deviceId", reader)
                    }
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    contentId = stringAdapter.fromJson(reader)
                    // No mask bit is cleared for contentId because it is required; if it is
                    // absent, missingProperty throws when the object is built.
                    if (contentId == null) {
                        throw Util.unexpectedNull("contentId", "contentId", reader)
                    }
                }
                3 -> {
                    drm = nullableDrmTypeAdapter.fromJson(reader)
                    // The bit is cleared even when the value read is null, so an explicit null
                    // reaches the constructor instead of the default.
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    delivery = nullableDeliveryAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    licenseUrl = stringAdapter.fromJson(reader)
                    if (licenseUrl == null) {
                        throw Util.unexpectedNull("licenseUrl", "licenseUrl", reader)
                    }
                }
                6 -> {
                    licenseRefreshToken = stringAdapter.fromJson(reader)
                    if (licenseRefreshToken == null) {
                        throw Util.unexpectedNull("licenseRefreshToken", "licenseRefreshToken", reader)
                    }
                }
            }
        }
        reader.endObject()
        // Example: with all seven names present, the mask is -1 with 0x1B cleared, which is
        // 0xffffffe4, so the direct path runs. If drm is absent, bit 0x8 stays set, giving
        // 0xffffffec, and the reflective path runs.
        return if (mask0 == 0xffffffe4.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            @Suppress("UNCHECKED_CAST")
            LicenseRefreshRequest(
                    deviceName = deviceName as String,
                    deviceId = deviceId as String,
                    contentId = contentId ?: throw Util.missingProperty("contentId", "contentId", reader),
                    licenseUrl = licenseUrl ?: throw Util.missingProperty("licenseUrl", "licenseUrl", reader),
                    licenseRefreshToken = licenseRefreshToken ?: throw Util.missingProperty("licenseRefreshToken", "licenseRefreshToken", reader),
                    drm = drm,
                    delivery = delivery)
        } else {
            // Reflectively invoke the synthetic defaults constructor, using the masks
            val constructorRef = this.constructorRef ?:
            LicenseRefreshRequest::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, DrmType::class.java, Delivery::class.java,
                    String::class.java, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                // The reflected constructor is stored for reuse; two threads racing here only
                // repeat the same lookup.
                this.constructorRef = it }
            // Arguments follow the constructor's declared order, not the JSON order. A missing
            // deviceName or deviceId goes in as null, and its still-set mask bit selects the
            // default.
            constructorRef.newInstance(
                    deviceName,
                    deviceId,
                    contentId ?: throw Util.missingProperty("contentId", "contentId", reader),
                    drm,
                    delivery,
                    licenseUrl ?: throw Util.missingProperty("licenseUrl", "licenseUrl", reader),
                    licenseRefreshToken ?: throw Util.missingProperty("licenseRefreshToken", "licenseRefreshToken", reader),
                    mask0,
                    /* DefaultConstructorMarker */ null) } }

    /**
     * Volatile, so a constructor cached by one thread is seen by other threads calling fromJson.
     */
    @Volatile
    private var constructorRef: Constructor<LicenseRefreshRequest>? = null


    override fun toJson(writer: JsonWriter, value_: LicenseRefreshRequest?) {
        // A null value is refused; wrapping the adapter with nullSafe() writes JSON null instead.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // All seven names are written on every call, whether or not they were present when the
        // object was read.
        writer.name("deviceName")
        stringAdapter.toJson(writer, value_.deviceName)
        writer.name("deviceId")
        stringAdapter.toJson(writer, value_.deviceId)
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
        writer.endObject()
    }
}
