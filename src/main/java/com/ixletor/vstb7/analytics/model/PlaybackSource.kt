package com.ixletor.vstb7.analytics.model

/**
 * Yield data for ReportingData sources
 * @param type The playback source type
 */
data class PlaybackSource(val type: PlaybackSourceType) : ReportingData {
    override val data: MutableMap<String, Any> = LinkedHashMap()

    init {
        // Stores the type's own type value, not the PlaybackSourceType itself, under
        // "playback_source".
        data[PlaybackSourceDataKey.PLAYBACK_SOURCE] = type.type
    }

    companion object PlaybackSourceDataKey {
        const val PLAYBACK_SOURCE = "playback_source"
    }
}
