package com.ixletor.vstb7.analytics.model

/**
 * Every event string starts with "playback_", which isPlaybackEvent relies on; an entry without
 * that prefix would not be recognised.
 */
enum class PlaybackEvent(val event: String) {

    /**
     * Playback is requested (the user selected the content but playback has not started yet)
     */
    PLAYBACK_REQUEST("playback_request"),

    /**
     * Playback is started (the user selected the content and playback has started)
     */
    PLAYBACK_START("playback_start"),

    /**
     * The player was prepared, but not yet started
     */
    PLAYBACK_PREPARED("playback_prepared"),

    /**
     * Broadcast a playback started event
     */
    PLAYBACK_STARTED("playback_started"),

    PLAYBACK_INPROGRESS("playback_inprogress"),

    /**
     * The event indicates buffering start
     */
    PLAYBACK_BUFFERING_START("playback_buffering_start"),

    /**
     * The event indicates buffering end
     */
    PLAYBACK_BUFFERING_END("playback_buffering_end"),

    /**
     * Seek start event
     */
    PLAYBACK_SEEK_START("playback_seek_start"),

    /**
     * Seek end event
     */
    PLAYBACK_SEEK_COMPLETE("playback_seek_complete"),

    /**
     * The event indicates playback paused
     */
    PLAYBACK_PAUSED("playback_paused"),

    /**
     * The event indicates playback resumed
     */
    PLAYBACK_RESUMED("playback_resumed"),

    /**
     * The event indicates playback stopped
     */
    PLAYBACK_STOPPED("playback_stopped"),

    /**
     * The event indicates playback completed
     */
    PLAYBACK_COMPLETE("playback_complete"),

    /**
     * The event indicates playback video variant/quality change
     */
    PLAYBACK_VARIANT_CHANGE("playback_variant_change"),

    /**
     * The event indicates an audio track change
     */
    PLAYBACK_AUDIO_LANGUAGE_CHANGE("playback_audio_language_change"),

    /**
     * The event indicates a subtitle track change
     */
    PLAYBACK_SUBTITLE_LANGUAGE_CHANGE("playback_subtitle_language_change"),

    /**
     * The event indicates a playback error
     */
    PLAYBACK_ERROR("playback_error"),

    /**
     * The event indicates a playback recovery status
     */
    PLAYBACK_RECOVERY_STATUS("playback_recovery_status");

    companion object {
        const val AD_SESSION_ID = "ad_session_id"
        /**
         * Prefix check only, and case-sensitive: any name starting with "playback_" returns true,
         * even one matching no entry here, while "Playback_start" or an empty name returns false.
         */
        fun isPlaybackEvent(eventName: String): Boolean {
            return eventName.startsWith("playback_")
        }
    }
}
