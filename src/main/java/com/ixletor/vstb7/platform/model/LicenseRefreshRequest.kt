/*
 * Request body for a license refresh; device name and id default from PlatformClient.Default, and
 * drm and delivery default to WIDEVINE and STREAMING.
 */
package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep
import com.ixletor.vstb7.platform.PlatformClient
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class LicenseRefreshRequest(
    val deviceName: String = PlatformClient.Default.type,
    val deviceId: String = PlatformClient.Default.id,
    val contentId: String,
    val drm: DrmType? = DrmType.WIDEVINE,
    val delivery: Delivery? = Delivery.STREAMING,
    val licenseUrl: String,
    val licenseRefreshToken: String
)

/**
 * Matches the literal drmLicenseRetryCount default in LicenseRefreshAsset.
 */
internal const val DEFAULT_DRM_LICENSE_RETRY = 1
