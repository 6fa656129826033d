/*
 * Stores the player's volume in a shared reference, then counts down the latch for a waiting
 * caller.
 */
package com.ixletor.vstb7.player.internal.exo

import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal fun readAudioVolume(audioVolume: Ref.FloatRef, player: ExoPlayer, countDownLatch: CountDownLatch) {
    audioVolume.element = player.volume
    countDownLatch.countDown()
}
