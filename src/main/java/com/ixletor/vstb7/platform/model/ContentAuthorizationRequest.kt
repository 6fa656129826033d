/*
 * Holds the body of a content authorization request, which Moshi turns into JSON using the names
 * given in each @Json annotation; for example, deviceType is written as "deviceName" and
 * consumptionType as "contentTypeId". The nested Builder collects values one at a time or in bulk,
 * taking content fields from a PlatformAsset and device fields from a PlatformClient. build() then
 * checks the required fields and passes the Builder's state to the constructor. Setters overwrite
 * each other, so the last call wins: platformAsset() followed by contentID() keeps the explicit
 * ID, while the reverse order loses it. The codec fields are filled only when supportedCodec() is
 * called before build().
 */
package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep
import com.ixletor.vstb7.platform.CodecType
import com.ixletor.vstb7.platform.DisplayResolution
import com.ixletor.vstb7.platform.PlatformClient
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Player specific values required during a Content Authorization request.
 *
 * @param deviceType The type of the device the authorization request is associated with.
 *
 * @param deviceID The unique identifier of the device.
 *
 * @param contentID The ID of the content to be authorized.
 *
 * @param mediaType Supported media types, described in [MediaType].
 *
 * @param consumptionType Supported consumption types, described in [ConsumptionType].
 *
 * @param catalogType The catalog the content belongs to.
 *
 * @param drmType Supported DRM types, described in [DrmType].
 *
 * @param delivery Describes if the content will be streamed or downloaded, described in [Delivery].
 *
 * @param quality Supported quality enums, described in [Quality].
 *
 * @param disableSSAI Ability to bypass SSAI and receive clear primary content
 *
 * @param playbackMode Setting play back mode
 *
 * @param startTime Setting content start time
 *
 * @param endTime Setting content end time
 */

@Keep
@JsonClass(generateAdapter = true)
data class ContentAuthorizationRequest(
    @Json(name = "deviceName") val deviceType: String,
    @Json(name = "deviceId") val deviceID: String,
    @Json(name = "deviceManufacturer")  val deviceManufacturer: String? = null,
    @Json(name = "deviceModelName")  val deviceModelName: String? = null,
    @Json(name = "deviceModelNumber")  val deviceModelNumber: String? = null,
    @Json(name = "deviceYear")  val deviceYear: String? = null,
    @Json(name = "deviceOs")  val deviceOs: String? = null,
    @Json(name = "deviceOsVersion")  val deviceOsVersion: String? = null,

    @Json(name = "proxyDeviceId") val proxyDeviceID: String? = null,

    @Json(name = "contentId") val contentID: String,
    @Json(name = "mediaFormat") val mediaType: MediaType,
    @Json(name = "contentTypeId") val consumptionType: ConsumptionType,
    @Json(name = "catalogType") val catalogType: String,
    @Json(name = "drm") val drmType: DrmType,

    @Json(name = "delivery") val delivery: Delivery = Delivery.STREAMING,
    @Json(name = "quality") val quality: Quality?,

    @Json(name = "playbackMode") val playbackMode: PlaybackMode? = null,
    @Json(name = "prid") val primaryContentId: String? = null,
    @Json(name = "eventId") val eventId: String? = null,
    @Json(name = "startTime") val startTime: String? = null,
    @Json(name = "endTime") val endTime: String? = null,

    @Json(name = "disableSsai") val disableSSAI: String? = "false",
    @Json(name = "supportedResolution") val supportedResolution: DisplayResolution,
    @Json(name = "supportedAudio") val supportedAudio: String,
    @Json(name = "supportedAudioCodecs") val supportedAudioCodecs: String? = null,
    @Json(name = "supportedVideoCodecs") val supportedVideoCodecs: String? = null,
    @Json(name = "urlParameters") val urlParameters: Map<String, String>? = null,
    @Json(name = "supportedMaxWVSecurityLevel") val supportedMaxWVSecurityLevel: String? = null,
    @Json(name = "custom") val custom: Map<String,Any>? = null,
)
{
    // Every setter returns this same Builder through apply, so calls can be chained. build() reads
    // the current state and can be called more than once, each call producing a new request.
    @Keep
    class Builder {
        /**
         * This value is sent as deviceName unless deviceType() or platformClient() replaces it.
         */
        private var deviceType: String = "androidmobile"
        /**
         * build() does not check this field, so an empty deviceID is sent as it is.
         */
        private var deviceID: String = ""
        private var deviceManufacturer: String? = null
        private var deviceModelName: String? = null
        private var deviceModelNumber: String? = null
        private var deviceYear: String? = null
        private var deviceOs: String? = null
        private var deviceOsVersion: String? = null
        /**
         * build() sends this value as the supportedAudio field.
         */
        private var deviceAudioFormats: String = ""
        private var proxyDeviceType: String = "chromecast"
        /**
         * The default is an empty string, not null, so proxyDeviceId is present in the request
         * even when no proxy was set.
         */
        private var proxyDeviceID: String = ""

        private var contentID: String = ""
        private var mediaType: MediaType = MediaType.DASH
        /**
         * consumptionType and catalogType start as null, and build() throws
         * IllegalArgumentException if either is still null. Set them first through their own
         * setters or through platformAsset().
         */
        private var consumptionType: ConsumptionType? = null
        private var catalogType: String? = null
        private var drmType: DrmType = DrmType.WIDEVINE
        private var delivery: Delivery = Delivery.STREAMING
        /**
         * This field stays nullable all the way into the request; build() does not supply a
         * default for it.
         */
        private var quality: Quality? = null

        private var playbackMode: PlaybackMode? = null
        private var primaryContentId: String? = null
        private var eventId: String? = null
        private var startTime: String? = null
        private var endTime: String? = null

        /**
         * build() converts this value with toString(), so it is sent as "true" or "false". If
         * platformAsset() supplies null, it is sent as the text "null".
         */
        private var disableSSAI: Boolean? = false
        /**
         * This field stays null until platformClient() runs, and build() then falls back to
         * DisplayResolution.FHD.
         */
        private var deviceDisplayResolution: DisplayResolution? = null
        private var supportedAudioCodecs: String? = null
        private var supportedVideoCodecs: String? = null
        private var urlParameters: Map<String, String>? = null
        private var supportedMaxWVSecurityLevel: String? = null

        private var custom: Map<String, Any>? = null

        /**
         * Reads both codec strings from PlatformClient at the moment this method is called.
         * build() does not call it, so without this call supportedAudioCodecs and
         * supportedVideoCodecs stay null.
         */
        fun supportedCodec() = apply {
            supportedAudioCodecs =
                PlatformClient.getSupportedCodecsString(CodecType.AUDIO_CODEC)
            supportedVideoCodecs =
                PlatformClient.getSupportedCodecsString(CodecType.VIDEO_CODEC)
        }

        fun catalogType(catalogType: String) = apply { this.catalogType = catalogType }

        fun consumptionType(consumptionType: ConsumptionType) =
            apply { this.consumptionType = consumptionType }

        fun contentID(contentID: String) = apply { this.contentID = contentID }

        fun custom(custom: Map<String, Any>) = apply { this.custom = custom }

        fun delivery(delivery: Delivery) = apply { this.delivery = delivery }

        fun deviceID(deviceID: String) = apply { this.deviceID = deviceID }

        fun deviceType(deviceType: String) = apply { this.deviceType = deviceType }

        fun disableSSAI(disableSSAI: Boolean) = apply { this.disableSSAI = disableSSAI }

        fun drmType(drmType: DrmType) = apply { this.drmType = drmType }

        fun mediaType(mediaType: MediaType) = apply { this.mediaType = mediaType }

        /**
         * Copies fifteen content fields from the asset, with contentID taken from mediaID. This
         * replaces anything earlier setters stored in those fields, so make individual overrides
         * after this call.
         */
        fun platformAsset(platformAsset: PlatformAsset) =
            apply {
                this.contentID = platformAsset.mediaID
                this.consumptionType = platformAsset.consumptionType
                this.catalogType = platformAsset.catalogType
                this.mediaType = platformAsset.mediaType
                this.drmType = platformAsset.drmType
                this.delivery = platformAsset.delivery
                this.quality = platformAsset.quality
                this.playbackMode = platformAsset.playbackMode
                this.primaryContentId = platformAsset.primaryContentId
                this.eventId = platformAsset.eventId
                this.startTime = platformAsset.startTime
                this.endTime = platformAsset.endTime
                this.disableSSAI = platformAsset.disableSsai
                this.urlParameters = platformAsset.urlParameters
                this.custom = platformAsset.custom
            }

        fun quality(quality: Quality) = apply { this.quality = quality }

        /**
         * Fills the device identity, the display resolution and the Widevine security level from
         * the client. It leaves the codec and proxy fields as they are.
         */
        fun platformClient(platformClient: PlatformClient) =
            apply {
                this.deviceID = platformClient.id
                this.deviceType = platformClient.type
                this.deviceManufacturer = platformClient.deviceManufacturer
                this.deviceModelName = platformClient.deviceModelName
                this.deviceModelNumber = platformClient.deviceModelNumber
                this.deviceYear = platformClient.deviceYear
                this.deviceOs = platformClient.deviceOs
                this.deviceOsVersion = platformClient.deviceOsVersion
                this.deviceDisplayResolution = platformClient.deviceDisplayResolution
                // The Widevine level reaches the request as supportedMaxWVSecurityLevel.
                this.supportedMaxWVSecurityLevel = platformClient.deviceWidevineDRMSecurityLevel
            }

        /**
         * Both the id and the type are stored, but build() passes only proxyDeviceID to the
         * request.
         */
        fun platformProxyClient(platformProxyClient: PlatformClient) =
            apply {
                this.proxyDeviceID = platformProxyClient.id
                this.proxyDeviceType = platformProxyClient.type
            }

        /**
         * This writes the same field as platformProxyClient(), so whichever of the two is called
         * last decides the proxyDeviceId that is sent.
         */
        fun proxyDeviceID(proxyDeviceID: String) = apply { this.proxyDeviceID = proxyDeviceID }

        fun playbackMode(playbackMode : PlaybackMode) = apply { this.playbackMode = playbackMode }

        fun startTime(startTime: String) = apply { this.startTime = startTime }

        fun endTime(endTime: String) = apply { this.endTime = endTime }

        fun eventId(eventId: String) = apply { this.eventId = eventId }

        fun urlParameters(urlParameters: Map<String, String>) = apply { this.urlParameters = urlParameters }

        fun primaryContentId(primaryContentId: String) = apply { this.primaryContentId = primaryContentId }

        /**
         * Create a [ContentAuthorizationRequest] instance.
         *
         * @throws IllegalStateException If [contentID] is empty.
         * @throws IllegalArgumentException If [consumptionType], [catalogType] is null
         *
         * @return [ContentAuthorizationRequest] instance.
         */
        fun build(): ContentAuthorizationRequest {

            // The contentID check runs first, so an empty ID throws IllegalStateException even
            // when consumptionType and catalogType are missing too. After that, the arguments are
            // evaluated in order, so a missing consumptionType is reported before a missing
            // catalogType.
            if (contentID.isNotEmpty()) {
                // The arguments are positional and must follow the constructor's declaration order
                // exactly. For example, with disableSSAI set to true and no platformClient() call,
                // the request carries disableSsai "true" and supportedResolution FHD.
                return ContentAuthorizationRequest(
                    deviceType,
                    deviceID,
                    deviceManufacturer,
                    deviceModelName,
                    deviceModelNumber,
                    deviceYear,
                    deviceOs,
                    deviceOsVersion,
                    proxyDeviceID,
                    contentID,
                    mediaType,
                    consumptionType ?: throw IllegalArgumentException("contentType must be specified"),
                    catalogType ?: throw IllegalArgumentException("catalogType must be specified"),
                    drmType,
                    delivery,
                    quality,
                    playbackMode,
                    primaryContentId,
                    eventId,
                    startTime,
                    endTime,
                    disableSSAI.toString(),
                    deviceDisplayResolution ?: DisplayResolution.FHD,
                    deviceAudioFormats,
                    supportedAudioCodecs,
                    supportedVideoCodecs,
                    urlParameters,
                    supportedMaxWVSecurityLevel,
                    custom,
                )
            } else throw IllegalStateException("contentID cannot be empty")
        }
    }
}
