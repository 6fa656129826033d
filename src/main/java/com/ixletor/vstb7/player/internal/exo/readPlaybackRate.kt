/*
 * Stores only the speed from the player's playback parameters, not the pitch, then counts down the
 * latch.
 */
package com.ixletor.vstb7.player.internal.exo

import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal fun readPlaybackRate(playbackRate: Ref.FloatRef, player: ExoPlayer, countDownLatch: CountDownLatch) {
    playbackRate.element = player.playbackParameters.speed
    countDownLatch.countDown()
}
