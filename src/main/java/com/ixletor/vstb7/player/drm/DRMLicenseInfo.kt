package com.ixletor.vstb7.player.drm

/**
 * A structure that encapsulates information that relates to the DRM license
 * acquisition URL.
 *
 * @property licenseUrl The URL of the License Server.
 * @property licenseTokens The DRM license tokens to be used when making a request
 *                         to the license server, if any.
 */
data class DRMLicenseInfo(
    val licenseUrl: String,
    val licenseTokens: List<DRMLicenseToken>?
)
