// Stand-in for the NPAW analytics options (not served): plain values the plugin reports with.
package com.npaw.core.options

data class AnalyticsOptions(
    var enabled: Boolean = false,
    var autoDetectBackground: Boolean = true,
    var appName: String? = null,
    var appReleaseVersion: String? = null,
    var deviceId: String? = null,
    var deviceBrand: String? = null,
    var deviceModel: String? = null,
    var deviceOsName: String? = null,
    var userId: String? = null,
    var userType: String? = null,
    var profileId: String? = null,
    var contentId: String? = null,
    var contentTitle: String? = null,
    var contentEpisodeTitle: String? = null,
    var contentChannel: String? = null,
    var contentGenre: String? = null,
    var contentCustomDimensions: Map<String, Any?>? = null,
    var contentMetadata: Map<String, Any?>? = null,
    var nonFatalErrors: Array<String>? = null
)
