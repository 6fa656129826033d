package com.ixletor.vstb7.player

import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import androidx.annotation.RequiresApi

/**
 * QuickPlay Player resources that will be used by the player internally across all player instances. Currently the [acquirePlayerResources] method
 * needs to be invoked to initialise these internal variables and resources, and should typically be invoked when the app starts and
 * before creating the first player instance.
 */
object PlayerGlobalResources {

    private var internalPlaybackLooper: Looper? = null

    private var playbackThread: HandlerThread? = null

    internal val playbackLooper: Looper?
        get() = internalPlaybackLooper

    /**
     * Invoke this method after [releasePlayerResources] and before creating any player instances.
     */
    @RequiresApi
    fun acquirePlayerResources() {
        // Repeated calls reuse the existing thread, so every player shares one looper.
        if (internalPlaybackLooper == null) {
            // The playback looper is used internally for all the player instance, so there is no need to create a new HandlerThread and Looper
            // per instance
            playbackThread = HandlerThread("QPPlayer:Playback", Process.THREAD_PRIORITY_AUDIO).also {
                // The thread must be started before reading looper, because HandlerThread returns
                // null for a thread that is not alive.
                it.start()
                internalPlaybackLooper = it.looper
            }
        }
    }

    /**
     * Invoke this method when you want to release QuickPlay Player global resources, and when you don't intend on instantiating another player instance.
     */
    @RequiresApi
    fun releasePlayerResources() {
        // Fields are cleared even if the thread already died, so a later acquire starts a fresh
        // thread.
        if (playbackThread?.isAlive == true) {
            playbackThread?.quit()
        }

        internalPlaybackLooper = null
        playbackThread = null
    }
}
