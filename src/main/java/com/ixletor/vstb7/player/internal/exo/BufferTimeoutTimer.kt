/*
 * Counts down a buffering deadline in one-second ticks. If it runs out, it reports playback error
 * 533 through the adapter's listener.
 */
package com.ixletor.vstb7.player.internal.exo

import android.os.CountDownTimer
import com.ixletor.vstb7.player.playbackError

internal class BufferTimeoutTimer(timerBuffer: Long, private val adapter: ExoPlayerAdapter) : CountDownTimer(timerBuffer, 1000) {

    override fun onFinish() {
        // Clears the adapter's reference to this expired timer.
        adapter.bufferTimeoutWatch = null
        adapter.listener.onError(playbackError(533, "Error Occurred while Buffering Content."))
        adapter.adapterLogger.trace { "Error Thrown on TimerBuffering Timeout" }
    }

    override fun onTick(millisUntilFinished: Long) {
        adapter.adapterLogger.trace { "TimerBuffering : ${millisUntilFinished / 1000} Seconds " }
    }
}
