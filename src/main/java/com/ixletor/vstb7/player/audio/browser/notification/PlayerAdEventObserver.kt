/*
 * Receives ad-tracking broadcasts and logs each action. For an ad break start or end it tells the
 * media session callback to update the player's media commands; other actions change nothing.
 */
package com.ixletor.vstb7.player.audio.browser.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.audio.browser.service.AudioContentMediaSessionCallback

@UnstableApi
internal class PlayerAdEventObserver(
    val mediaSessionCallback: AudioContentMediaSessionCallback
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        mediaSessionCallback.logger.trace { "Received event: ${intent?.action}" }

        when (intent?.action) {
            AdTrackingEvent.AD_BREAK_STARTED_EVENT.eventType -> {
                // Start and end differ only in the second value of the pair: true here, false when
                // the break ends.
                mediaSessionCallback.updatePlayerMediaCommands(false, Pair(true, true))
            }
            AdTrackingEvent.AD_BREAK_ENDED_EVENT.eventType -> {
                mediaSessionCallback.updatePlayerMediaCommands(false, Pair(true, false))
            }
        }
    }
}
