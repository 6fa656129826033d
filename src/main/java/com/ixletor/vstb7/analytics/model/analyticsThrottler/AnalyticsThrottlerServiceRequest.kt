/*
 * Builds the device description sent to the Analytics Throttler server and maps it to JSON through
 * a Moshi-generated adapter. The @Json names set the wire keys, so some differ from the Kotlin
 * names: deviceType is written as "deviceName" and deviceDisplayResolution as
 * "supportedResolution". The nested Builder collects device fields from a PlatformClient and
 * optional custom parameters, then build() turns its current values into the immutable request.
 * Its setters can be called in any order before build().
 */
package com.ixletor.vstb7.analytics.model.analyticsThrottler

import androidx.annotation.Keep

import com.ixletor.vstb7.platform.DisplayResolution
import com.ixletor.vstb7.platform.PlatformClient
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Request object sent to the Analytics Throttler server
 *
 * @property deviceID See [PlatformClient.id]
 * @property deviceType See [PlatformClient.type]
 * @property deviceManufacturer See [PlatformClient.deviceManufacturer]
 * @property deviceModelName See [PlatformClient.deviceModelName]
 * @property deviceModelNumber See [PlatformClient.deviceModelNumber]
 * @property deviceYear See [PlatformClient.deviceYear]
 * @property deviceOs See [PlatformClient.deviceOs]
 * @property deviceOsVersion See [PlatformClient.deviceOsVersion]
 * @property deviceDisplayResolution See [PlatformClient.deviceDisplayResolution]
 * @property deviceWidevineDRMSecurityLevel See [PlatformClient.deviceWidevineDRMSecurityLevel]
 * @property customParameters Custom parameters sent as `custom`
 */
@Keep
@JsonClass(generateAdapter = true)
data class AnalyticsThrottlerServiceRequest(
    @Json(name = "deviceId") val deviceID: String,
    @Json(name = "deviceName") val deviceType: String,
    @Json(name = "deviceManufacturer") val deviceManufacturer: String?,
    @Json(name = "deviceModelName") val deviceModelName: String?,
    @Json(name = "deviceModelNumber") val deviceModelNumber: String?,
    @Json(name = "deviceYear") val deviceYear: String?,
    @Json(name = "deviceOs") val deviceOs: String?,
    @Json(name = "deviceOsVersion") val deviceOsVersion: String?,
    @Json(name = "supportedResolution") val deviceDisplayResolution: DisplayResolution?,
    @Json(name = "supportedMaxWVSecurityLevel") val deviceWidevineDRMSecurityLevel: String?,
    @Json(name = "custom") val customParameters: Map<String, Any>?
) {

    /**
     * Mutable, chainable builder: each setter returns this same instance through apply, so calls
     * can be chained before build().
     */
    class Builder {

        private var deviceID = ""

        /**
         * Used only when platformClient() is never called, because that call always overwrites
         * this value with platformClient.type.
         */
        private var deviceType = "androidmobile"

        private var deviceManufacturer: String? = null

        private var deviceModelName: String? = null

        private var deviceModelNumber: String? = null

        private var deviceYear: String? = null

        private var deviceOs: String? = null

        private var deviceOsVersion: String? = null

        private var deviceDisplayResolution: DisplayResolution? = null

        /**
         * Named after its JSON key rather than the constructor parameter; build() passes it as
         * deviceWidevineDRMSecurityLevel.
         */
        private var supportedMaxWVSecurityLevel: String? = null

        private var customParameters: Map<String, Any>? = null

        /**
         * Each call creates a new request from the builder's values at that moment, so later
         * setter calls do not change requests already built.
         */
        fun build() = AnalyticsThrottlerServiceRequest(
            deviceID = deviceID, deviceType = deviceType, deviceManufacturer = deviceManufacturer,
            deviceModelName = deviceModelName, deviceModelNumber = deviceModelNumber, deviceYear = deviceYear,
            deviceOs = deviceOs, deviceOsVersion = deviceOsVersion, deviceDisplayResolution = deviceDisplayResolution,
            deviceWidevineDRMSecurityLevel = supportedMaxWVSecurityLevel, customParameters = customParameters
        )

        /**
         * Copies all ten device fields at once and overwrites any earlier values, including nulls
         * from the client, which stay null in the request.
         */
        fun platformClient(platformClient: PlatformClient) = apply {
            deviceID = platformClient.id
            deviceType = platformClient.type
            deviceManufacturer = platformClient.deviceManufacturer
            deviceModelName = platformClient.deviceModelName
            deviceModelNumber = platformClient.deviceModelNumber
            deviceYear = platformClient.deviceYear
            deviceOs = platformClient.deviceOs
            deviceOsVersion = platformClient.deviceOsVersion
            deviceDisplayResolution = platformClient.deviceDisplayResolution
            supportedMaxWVSecurityLevel = platformClient.deviceWidevineDRMSecurityLevel
        }

        /**
         * Replaces the whole map instead of merging it, so passing null clears any map set
         * earlier.
         */
        fun setCustomParams(custom: Map<String, Any>?) = apply {
            customParameters = custom
        }
    }
}
