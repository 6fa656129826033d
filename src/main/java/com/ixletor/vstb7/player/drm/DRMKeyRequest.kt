package com.ixletor.vstb7.player.drm

/**
 * Parameters required for the DRM license acquisition.
 *
 * @property defaultLicenseURL The URL of the License Server to where you need to perform the DRM license request.
 * @property data The data associated with the DRM license request.
 * @property requestProperties Properties associated with the DRM license request.
 */
data class DRMKeyRequest(
    val defaultLicenseURL: String,
    val data: ByteArray,
    val requestProperties: Map<String, String> = emptyMap(),
)
