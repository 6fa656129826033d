/*
 * Holds one content item's DRM license refresh data; drm, delivery and retry count fall back to
 * WIDEVINE, STREAMING and 1 when omitted.
 */
package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class LicenseRefreshAsset(
    val contentId: String,
    val drm: DrmType? = DrmType.WIDEVINE,
    val delivery: Delivery? = Delivery.STREAMING,
    val licenseUrl: String,
    val licenseRefreshToken: String,
    var drmLicenseRetryCount: Int? = 1
)
