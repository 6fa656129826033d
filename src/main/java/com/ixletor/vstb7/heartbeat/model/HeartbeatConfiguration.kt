package com.ixletor.vstb7.heartbeat.model

/**
 * 60000 ms is one minute between heartbeat calls unless the configuration overrides it.
 */
const val DEFAULT_HEARTBEAT_SYNC_INTERVAL_MS = 60000L
/**
 * 900000 ms is fifteen minutes of post-event slate time.
 */
const val DEFAULT_POST_EVENT_SLATE_TIME_MS = 900000L
/**
 * Default number of failed heartbeat attempts tolerated before an error is reported, as described
 * for heartbeatMaxAllowedFailures.
 */
const val DEFAULT_HEARTBEAT_MAX_ALLOWED_FAILURES = 2

/**
 * Configuration used for start up heartbeat.
 */
data class HeartbeatConfiguration(
        /**
         * StreamConcurrency End Point URL.
         */
        val streamConcurrencyEndPointURL: String? = null,

        /**
         * Heartbeat End Point URL.
         */
        val heartbeatEndPointURL: String,

        /**
         * Indicates how often the heartbeat call is made (in millis).
         */
        val heartbeatSyncIntervalMs: Long = DEFAULT_HEARTBEAT_SYNC_INTERVAL_MS,

        /**
         * Indicates how many failed attempts are allowed before reporting an error.
         */
        val heartbeatMaxAllowedFailures: Int = DEFAULT_HEARTBEAT_MAX_ALLOWED_FAILURES,

        /**
         * Indicates if the playback progress should be recorded as a bookmark.
         */
        val recordBookmark: Boolean = false,

        /**
         * Post-event slate time in millis.
         */
        val showPostEventSlateTimeMs: Long = DEFAULT_POST_EVENT_SLATE_TIME_MS,

        /**
         * Indicates if the player should stop the playback session on stream timeline events.
         */
        val stopPlayerOnStreamTimelineEvent: Boolean = true,

        /**
         * Indicates whether multi stream mode is to be used
         */
        val multiStreamMode: Boolean = false,

        /**
         * Indicates whether the viewers count is to be tracked.
         */
        val trackViewersCount: Boolean? = false

)
