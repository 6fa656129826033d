package com.ixletor.vstb7.analytics.model

/**
 * Data describing a playback request
 */
data class PlaybackRequest(

    override val content: Content,
    override val playbackSource: PlaybackSource? = null,
    override val container: ApplicationContainer? = null,
    override val userJourney: UserJourney? = null,
    override val location: Location? = null,

    ) : MediaRequest
