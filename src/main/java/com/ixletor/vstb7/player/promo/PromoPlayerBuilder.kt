/*
 * Wraps an existing Player and the given promo list into a PromoPlayer, with two ways to control
 * ad playback. A caller can pass an AdPlaybackPolicy, or a whole PlaybackPolicyHandler whose
 * default pairs the player with a PromoAdPlaybackPolicy. Both overloads require a non-empty promo
 * list.
 */
package com.ixletor.vstb7.player.promo

import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.PlaybackPolicyHandler
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdPlaybackPolicy
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicy
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicyHandler
import com.ixletor.vstb7.player.internal.promo.PromoPlayer
import com.ixletor.vstb7.player.internal.promo.defaultPlayerLogger

/**
 * Helper class to build a [Player] that supports promo ads. See [PromoPlayer] for more detail
 */
@UnstableApi
class PromoPlayerBuilder(private val promos: List<Promo>) : PlayerBuilder() {

    // Specify cuepoint and its optional PlaybackPolicy
    fun build(
        player: Player,
        adPlaybackPolicy: AdPlaybackPolicy = DefaultAdCuePointPlaybackPolicy(),
        playbackPolicyHandlerListener: PlaybackPolicyHandler.Listener? = null,
        logger: Logger = defaultPlayerLogger
    ): AdComposedPlayer {
        // Throws IllegalStateException for an empty list before any PromoPlayer is created.
        check(promos.isNotEmpty())

        return PromoPlayer(
            player,
            promos,
            adPlaybackPolicy,
            playbackPolicyHandlerListener = playbackPolicyHandlerListener,
            logger = logger
        )
    }

    // Specify cuepoint and PlaybackPolicyHandler
    fun build(
        player: Player,
        playbackPolicyHandler: PlaybackPolicyHandler =
            DefaultAdCuePointPlaybackPolicyHandler(player, PromoAdPlaybackPolicy()),
        logger: Logger = defaultPlayerLogger,
    ): PromoPlayer {
        check(promos.isNotEmpty())
        // The listener comes from the handler itself, so this overload takes no separate listener
        // argument. This variant returns the concrete PromoPlayer type rather than
        // AdComposedPlayer.
        return PromoPlayer(
            player,
            promos,
            playbackPolicyHandler = playbackPolicyHandler,
            playbackPolicyHandlerListener = playbackPolicyHandler.listener,
            logger = logger
        )
    }
}
