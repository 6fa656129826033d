package com.news.graytv

import android.os.Handler
import android.os.Looper
import java.util.TimerTask

class LivestreamTimerTask(
    private val playerId: String,
    private val eventCallback: () -> Unit
) : TimerTask() {
    /**
     * Runs on the Timer thread and hands the state check to the main thread. A paused livestream
     * neither posts nor stops, so the timer keeps ticking until playback resumes.
     */
    override fun run() {
        Handler(Looper.getMainLooper()).post {
            val state = NativeVideoPlayerState.getPlayerState(playerId)
            if (state?.isPlaying == true && state.config?.videoType == "Livestream" && !state.isCompleted) {
                // Execute callback on main thread to avoid threading issues
                eventCallback()
            } else if ((state == null || state.isCompleted) || state.config?.videoType != "Livestream") {
                // Stop timer if no longer livestream or completed
                NativeVideoPlayerState.stopLivestreamTimer(playerId)
            }
        }
    }
}
