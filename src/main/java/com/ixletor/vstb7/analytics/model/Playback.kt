package com.ixletor.vstb7.analytics.model

/**
 * Data object containing information about the content being streamed.
 *
 * <b>Use [data] to get analytics information in the form of a map.</b>
 *
 * @property[videoVariant] Bandwidth of the stream.
 * @property[videoCodec] The video codec of the stream.
 * @property[audioVariant] The audio bandwidth of the stream.
 * @property[audioCodec] The audio codec of the stream.
 * @property[playbackSource] Source of the playback.
 * @property[error] If an error occured, this object will be used to inform server.
 * @property[contentPlayheadPositionMs] Represents the current position of playback in ms.
 * @property[contentDurationMs] Duration of content in ms.
 * @property[isFreePreview] True if the stream is free preview.
 * @property[isDownloadable] True if the stream is downloadable.
 * @property[isCasting] True if stream is being casted.
 * @property[contentLanguage] Language name of the content.
 * @property[playbackMode] Mode of the playback (e.g., Auto).
 * @property[ccEnabled] Boolean or flag to indicate closed captions are enabled for playback. True or False
 *
 */
data class Playback(
        val videoVariant: String,
        val audioVariant: String,
        val videoCodec: String,
        val audioCodec: String,
        val playbackSource: PlaybackSource? = null,
        val error: PlaybackError? = null,
        val contentPlayheadPositionMs: Long,
        val contentDurationMs: Long,
        val isFreePreview: Boolean = false,
        val isDownloadable: Boolean = false,
        val isCasting: Boolean = false,
        val contentLanguage: String? = null,
        val playbackMode: String? = null,
        val ccEnabled: Boolean = false
) : ReportingData {

    /**
     * Filled once in init and not a constructor property, so equals, hashCode and copy ignore it,
     * while copy() rebuilds it from the new values.
     */
    override val data = mutableMapOf<String, Any>()

    init {
        data[VIDEO_VARIANT] = videoVariant
        data[AUDIO_VARIANT] = audioVariant
        data[VIDEO_CODEC] = videoCodec
        data[AUDIO_CODEC] = audioCodec
        // Stores the nested type string, not the PlaybackSource object itself.
        playbackSource?.let { data[PLAYBACK_SOURCE] = it.type.type }
        // With an error, code and message are always reported; description and internal error only
        // when non-null.
        error?.let {
            data[PLAYBACK_ERROR_CODE] = it.code
            data[PLAYBACK_ERROR_MESSAGE] = it.message
            it.description?.let {
                data[PLAYBACK_ERROR_DESCRIPTION] = it
            }
            it.internalError?.let {
                // Stored through toString() rather than as the object itself.
                data[PLAYBACK_ERROR_INTERNAL] = it.toString()
            }
        }
        // Position and duration stay in milliseconds as Long, e.g. 90000 for 90 s.
        data[CONTENT_PLAYHEAD_POSITION_MS] = contentPlayheadPositionMs
        data[CONTENT_DURATION_MS] = contentDurationMs
        // Flags are written even when false, so these keys are always present.
        data[IS_FREE_PREVIEW] = isFreePreview
        data[IS_DOWNLOADABLE] = isDownloadable
        data[IS_CASTING] = isCasting
        // A null language or mode leaves its key out, since the map holds only non-null values.
        if (contentLanguage != null) {
            data[CONTENT_LANGUAGE] = contentLanguage
        }
        if (playbackMode != null) {
            data[PLAYBACK_MODE] = playbackMode
        }
        data[CC_ENABLED] = ccEnabled
    }

    companion object {
        const val VIDEO_VARIANT = "video_variant"
        const val AUDIO_VARIANT = "audio_variant"
        const val VIDEO_CODEC = "video_codec"
        const val AUDIO_CODEC = "audio_codec"
        const val AUDIO_LANGUAGE = "audio_language"
        const val CURRENT_BANDWIDTH_KB = "current_bandwidth_kb"
        const val CONTENT_PLAYHEAD_POSITION_MS = "content_playhead_position_ms"
        const val CONTENT_DURATION_MS = "content_duration_ms"
        const val IS_FREE_PREVIEW = "is_free_preview"
        const val IS_DOWNLOADABLE = "is_downloadable"
        const val IS_CASTING = "is_casting"
        const val PLAYBACK_SOURCE = "playback_source"
        /**
         * The error code is sent under "playback_error", not "playback_error_code".
         */
        const val PLAYBACK_ERROR_CODE = "playback_error"
        const val PLAYBACK_ERROR_MESSAGE = "playback_error_message"
        const val PLAYBACK_ERROR_DESCRIPTION = "playback_error_description"
        const val PLAYBACK_ERROR_INTERNAL = "playback_error_internal"
        const val CC_ENABLED = "cc_enabled"

        const val PLAYBACK_URL = "playback_url"
        const val CURRENT_POSITION = "current_position"
        const val PLAYBACK_SESSION_ID = "playback_session_id"
        const val PROGRAM_PLAYBACK_SESSION_ID = "program_playback_session_id"
        const val PLAYBACK_STARTED_TIME_SEC = "playback_started_time_sec"
        const val CONTENT_DURATION_SEC = "content_duration_sec"
        const val PROGRAM_PLAYBACK_DURATION_SEC = "program_playback_duration_sec"
        const val PLAYBACK_DURATION_SEC = "playback_duration_sec"
        const val SUBTITLE_LANGUAGE = "subtitle_language"
        const val CONTENT_LANGUAGE = "content_language"
        const val PLAYBACK_MODE = "playback_mode"
        const val VIDEO_RESOLUTION = "video_resolution"
        const val LAST_PLAYED_VARIANT = "last_played_variant"
        const val LOWEST_VARIANT_BANDWIDTH_KB = "lowest_variant_bandwidth_kb"
        const val HIGHEST_VARIANT_BANDWIDTH_KB = "highest_variant_bandwidth_kb"
        const val LAST_ATTEMPTED_VARIANT = "last_attempted_variant"
        const val VST_LICENSE_MS = "vst_license_ms"
        const val VST_STREAMLOAD_MS = "vst_streamload_ms"
        const val VST_PLAYER_PREPARE_MS = "vst_start_ms"
        const val VST_PREROLL_MS = "vst_preroll_ms"
    }
}
