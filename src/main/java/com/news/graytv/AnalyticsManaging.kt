package com.news.graytv

import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.player.ComposablePlayer

/**
 * Playback analytics as PlaybackPlayerFactory drives it: tracking starts once a player is built for
 * authorized content and stops when the factory is released.
 */
interface AnalyticsManaging {
    fun startTracking(playbackAsset: ContentAuthorizationToken, player: ComposablePlayer)

    fun stopTracking()
}
