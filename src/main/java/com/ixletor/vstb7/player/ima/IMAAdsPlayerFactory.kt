/*
 * Builds IMA ad players around a content player; the request type picks the overload, and both
 * overloads construct IMAAdsPlayer but expose it under different return types.
 */
package com.ixletor.vstb7.player.ima

import androidx.media3.common.util.UnstableApi
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.ima.internal.exo.IMAAdsPlayer
import com.ixletor.vstb7.player.ima.model.csai.CSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest

/**
 * A factory to create IMA ad players.
 */
@UnstableApi
object IMAAdsPlayerFactory {

    //CSAI
    fun imaAdComposedPlayerWith(
        contentPlayer: Player,
        adRequest: CSAIAdsRequest
    ): AdComposedPlayer {
        // No UI visibility preference is passed on this path.
        return IMAAdsPlayer(contentPlayer, adRequest)
    }

    //SSAI
    fun imaAdComposedPlayerWith(
        contentPlayer: Player,
        adRequest: SSAIAdsRequest,
        adUIVisibilityPreference: IMAAdUIVisibilityPreference = IMAAdUIVisibilityPreference.AD_ATTRIBUTION_AND_COUNTDOWN
    ): IMAPlayer {
        // Only the SSAI path takes a UI visibility preference, defaulting to attribution plus
        // countdown.
        return IMAAdsPlayer(contentPlayer, adRequest, adUIVisibilityPreference)
    }
}
