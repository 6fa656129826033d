package com.ixletor.vstb7.platform.model

import android.os.Build
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi generates APSDeviceInfoJsonAdapter for this class. Only model, make and customExtensions
 * have defaults, so they are the only properties that may be missing from the JSON.
 */
@JsonClass(generateAdapter = true)
data class APSDeviceInfo(
    /**
     * Device user agent.
     */
    @Json(name = "ua")
    val userAgent: String,

    /**
     * Do Not Track.
     * 0 for false, 1 for true
     */
    @Json(name = "dnt") val privacyRule: Int,

    /**
     * Device Advertising ID.
     */
    @Json(name = "ifa")
    val advertisingID: String,

    /**
     * Screen width (pixel)
     */
    @Json(name = "w")
    val width: Int,

    /**
     * Screen height (pixel)
     */
    @Json(name = "h") val height: Int,

    /**
     * Device model name.
     */
    val model: String = Build.MODEL,

    /**
     * Device language.
     * two-letter lowercase language and two-letter uppercase country (ISO 639-1 & ISO 3166.1). Example: "en_US"
     */
    val language: String,

    /**
     * Device  manufacturer.
     */
    val make: String = "Amazon",

    //override will pass the extra key and values
    override val customExtensions: Map<String, Any>? = null
) : APSExtensible
