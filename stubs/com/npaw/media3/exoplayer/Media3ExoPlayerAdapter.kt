// Stand-in for NPAW's Media3 ExoPlayer adapter (not served): watches the ExoPlayer, fires start once
// it first plays, pause, resume and stop after it, and hands every event to its video adapter.
package com.npaw.media3.exoplayer

import android.content.Context
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.npaw.analytics.video.VideoAdapter

open class Media3ExoPlayerAdapter(val context: Context, val player: ExoPlayer) {
    var videoAdapter: VideoAdapter? = null
    private var isStarted = false

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            when {
                isPlaying && !isStarted -> fireStart(null)
                isPlaying -> fireEvent("resume")
                player.playbackState == Player.STATE_ENDED -> fireStop()
                else -> fireEvent("pause")
            }
        }
    }

    init {
        player.addListener(listener)
    }

    open fun getPlayRate(): Double = player.playbackParameters.speed.toDouble()

    open fun getPlayhead(): Double = player.currentPosition / 1000.0

    open fun fireStart(params: Map<String, String?>? = null) {
        isStarted = true
        fireEvent("start", params)
    }

    fun fireStop() {
        isStarted = false
        fireEvent("stop")
    }

    fun fireError(code: String?, message: String?, metadata: String?) =
        fireEvent("error", mapOf("errorCode" to code, "msg" to message, "errorMetadata" to metadata))

    /** Each event carries the playhead and rate at the time it fired. */
    fun fireEvent(name: String, params: Map<String, String?>? = null) {
        videoAdapter?.fireEvent(name, (params ?: emptyMap()) + mapOf("playhead" to "${getPlayhead()}", "playrate" to "${getPlayRate()}"))
    }
}
