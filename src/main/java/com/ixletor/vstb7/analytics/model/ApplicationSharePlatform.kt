package com.ixletor.vstb7.analytics.model

/**
 * Name of the platform the user selected to share the content, reported as
 * "share_platform".
 */
data class ApplicationSharePlatform(val name: String): ReportingData {
    override val data: MutableMap<String, Any> = mutableMapOf()

    init {
        // The name is non-null, so the map always holds exactly this one key.
        data[SHARE_PLATFORM] = name
    }

    companion object ApplicationSharePlatformDataKey {
        const val SHARE_PLATFORM = "share_platform"
    }
}
