package com.ixletor.vstb7.analytics.model

/**
 *
 * Data object containing objects to be sent as requests to various endpoints.
 *
 * @property[content] Information about media content.
 * @property[container] Information about containers of the stream (for example, programs or channels).
 * @property[userJourney] User journey.
 * @property[location] End-user's location.
 * @property[playbackSource] Source of the playback.
 *
 */
interface MediaRequest {
    /**
     * Content is the only required member; the other four may be null and then count as absent.
     */
    val content: Content
    val container: ApplicationContainer?
    val userJourney: UserJourney?
    val location: Location?
    val playbackSource: PlaybackSource?
}
