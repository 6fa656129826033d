/*
 * Holds a download request's content plus an optional source, container, journey and location,
 * overriding each MediaRequest property; only content is required.
 */
package com.ixletor.vstb7.analytics.model

data class DownloadRequest(override val content: Content, override val playbackSource: PlaybackSource? = null,
                           override val container: ApplicationContainer? = null,
                           override val userJourney: UserJourney? = null,
                           override val location: Location? = null) : MediaRequest
