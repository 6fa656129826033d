/*
 * Coordinates the native video players behind a Flutter channel. It keeps one manager per process,
 * a map of CustomVideoPlayer objects keyed by the player id Flutter sends, and the bookkeeping for
 * picture-in-picture and fullscreen that decides which player may keep playing. Each Flutter call
 * comes in through a method taking a MethodChannel.Result and is answered once, with success or
 * error, while events go back through channel.invokeMethod posted to the UI thread. Before
 * playback starts, detectAndKillAllPiP tears down any PiP or fullscreen screen and
 * stopOtherPlayers releases every other player. The real work then runs on the main looper after a
 * delay that is longer when PiP was found. Per-player config and subtitle choices live in
 * NativeVideoPlayerState, which disposePlayer, stopOtherPlayers and the PiP teardown paths clear
 * along with the map entry.
 */
package com.news.graytv

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Rational

import androidx.media3.exoplayer.ExoPlayer

import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import io.flutter.plugin.common.MethodChannel

/**
 * The private constructor forces creation through getOrCreate. The activity is the host used for
 * UI-thread posting, broadcasts and PiP, and every CustomVideoPlayer created here shares the same
 * channel.
 */
@Instrumented
class VideoPlayerManager private constructor(
    private val activity: Activity,
    val channel: MethodChannel
) {

    // ✅ ENHANCED: Track all players and their PiP/Fullscreen state
    val players = mutableMapOf<String, CustomVideoPlayer>()
    /**
     * Filled only by registerFullscreenActivity and emptied by unregisterFullscreenActivity,
     * detectAndKillAllPiP and dispose. It holds strong references to those activities until then.
     */
    private val fullscreenActivities = mutableMapOf<String, FullScreenVideoActivity>()

    /**
     * Id of the player last told to play. It is cleared when that player pauses, stops, is
     * disposed or enters PiP, and by stopOtherPlayers when it names another player. getStatus
     * reports it.
     */
    private var activePlayerId: String? = null
    /**
     * Set only after enterPictureInPictureMode succeeds. It drives the teardown in
     * detectAndKillAllPiP and onPictureInPictureModeChanged, the position tracking in
     * updatePosition and the first check of checkSmartContinuation.
     */
    private var pipPlayerId: String? = null
    /**
     * Kept apart from pipPlayerId because a fullscreen activity reports its own PiP entry through
     * onFullscreenEnteredPiP rather than through the host activity.
     */
    private var fullscreenPiPPlayerId: String? = null
    /**
     * Reported by getStatus. It goes true whenever a PiP source is detected or entered, and false
     * on a PiP exit callback or when detectAndKillAllPiP finds nothing.
     */
    private var isAnyPiPActive = false

    // ✅ ENHANCED: Store content info for smart PiP
    private var pipVideoUrl: String? = null
    /**
     * Millisecond position snapshot taken at PiP entry and refreshed by updatePosition for the
     * regular PiP player. checkSmartContinuation falls back to it when that player is no longer in
     * the map.
     */
    private var pipVideoPosition: Long = 0
    /**
     * One slot shared by both PiP kinds: regular PiP fills it at entry and fullscreen PiP fills it
     * in onFullscreenEnteredPiP. Tearing down either kind nulls it, so clearing one also wipes the
     * config the other wrote.
     */
    private var pipConfig: VideoConfig? = null

    /**
     * Holds the single process-wide manager. All creation and clearing of it goes through LOCK.
     */
    companion object {
        /**
         * Volatile makes the write done under the lock visible to the unlocked reads in
         * getOrCreate's fast path and in getInstance.
         */
        @Volatile
        private var instance: VideoPlayerManager? = null
        private val LOCK = Any()

        /**
         * Later calls return the existing manager and ignore their own activity and channel
         * arguments. A recreated Activity therefore keeps getting the manager bound to the first
         * one until clearSingleton runs.
         */
        fun getOrCreate(activity: Activity, channel: MethodChannel): VideoPlayerManager {
            return instance ?: synchronized(LOCK) {
                // The second null check inside the lock stops two threads that both saw null on
                // the fast path from building two managers.
                instance ?: VideoPlayerManager(activity, channel).also {
                    instance = it
                    LogInstrumentation.d("VideoPlayerManager", "Singleton initialized")
                }
            }
        }

        /**
         * Never creates a manager. It returns null before the first getOrCreate and after
         * clearSingleton.
         */
        fun getInstance(): VideoPlayerManager? = instance

        fun hasInstance(): Boolean = instance != null

        /**
         * dispose runs before the reference is dropped, so the old manager has released its
         * players and PiP screens before a later getOrCreate can build a new one.
         */
        fun clearSingleton() {
            synchronized(LOCK) {
                instance?.dispose()
                instance = null
                LogInstrumentation.d("VideoPlayerManager", "Singleton cleared")
            }
        }

        /**
         * Does nothing but log a warning when no manager exists. Any exception from the operation
         * is logged and swallowed, so the caller never sees it.
         */
        fun runOnInstance(operation: (VideoPlayerManager) -> Unit) {
            getInstance()?.let { manager ->
                try {
                    operation(manager)
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error executing operation: ${e.message}")
                }
            } ?: run {
                LogInstrumentation.w("VideoPlayerManager", "Singleton not available")
            }
        }

        /**
         * Returns null in three cases: when there is no manager, when the operation throws, or
         * when the operation itself returns null. Callers cannot tell these cases apart.
         */
        fun <T> callOnInstance(operation: (VideoPlayerManager) -> T): T? {
            return getInstance()?.let { manager ->
                try {
                    operation(manager)
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error executing operation with result: ${e.message}")
                    null
                }
            }
        }
    }

    /**
     * This is the Result-less sibling of resumeFromPiP, so every failure is only logged. Unlike
     * that method, it also tells Flutter to restore the inline player. It needs the player still
     * in the map and a saved config for its id.
     */
    fun resumeFromPipDirect(playerId: String, position: Long) {
        try {
            LogInstrumentation.d("PiPResume", "resumeFromPiPDirect: playerId=$playerId position=$position")
            val player = players[playerId] ?: run {
                LogInstrumentation.e("PiPResume", "resumeFromPiPDirect: player not found")
                return
            }

            // The config comes from NativeVideoPlayerState, so once a PiP teardown has called
            // clearState for this id, this returns early.
            val state = NativeVideoPlayerState.getPlayerState(playerId)
            val config = state?.config ?: run {
                LogInstrumentation.e("PiPResume", "resumeFromPiPDirect: no config found")
                return
            }

            // Only autoPlay and fullscreen are overridden. The stream, ads, subtitles and every
            // other field carry over, so the resumed playback is the same content shown inline.
            val resumeConfig = config.copy(autoPlay = true, fullscreen = false)
            LogInstrumentation.d("PiPResume", "resumeFromPiPDirect: calling playWithConfig at ${position} ms")

            // Start playback on the UI thread
            activity.runOnUiThread {
                // Playback is handed to the UI thread, so the call returns before the player has
                // actually started.
                player.playWithConfigAt(resumeConfig, position)
            }

            // Set right away, before the posted playback has run.
            activePlayerId = playerId

            // Tell Flutter to restore the inline player
            activity.runOnUiThread {
                try {
                    channel.invokeMethod("onPiPRestoreToInline", mapOf(
                        "playerId" to playerId,
                        "position" to position
                    ))
                } catch (ex: Exception) {
                    LogInstrumentation.e("PiPResume", "Error invoking onPiPRestoreToInline: ${ex.message}")
                }
            }

        } catch (e: Exception) {
            LogInstrumentation.e("PiPResume", "resumeFromPiPDirect error: ${e.message}")
        }
    }

    /**
     * The elvis branch sends PLAYER_NOT_FOUND when the id has no player. Its early return keeps
     * success from also being sent, because a Result may be answered only once.
     */
    fun setVolume(playerId: String, volume: Float, result: MethodChannel.Result) {
        try {
            players[playerId]?.setVolume(volume) ?: run {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
                return
            }
            result.success(true)
        } catch (e: Exception) {
            result.error("VOLUME_ERROR", "Failed to set volume: ${e.message}", null)
        }
    }

    /**
     * Same lookup-or-error pattern as setVolume. The position reaches seekTo unchanged.
     */
    fun seekPlayer(playerId: String, position: Long, result: MethodChannel.Result) {
        try {
            players[playerId]?.seekTo(position) ?: run {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
                return
            }
            result.success(true)
        } catch (e: Exception) {
            result.error("SEEK_ERROR", "Failed to seek: ${e.message}", null)
        }
    }

    /**
     * The track id, null included, goes straight to the player's setSubtitleUrl. Unlike
     * enableSubtitles and toggleSubtitles, NativeVideoPlayerState is left untouched.
     */
    fun setSubtitleTrack(playerId: String, trackId: String?, result: MethodChannel.Result) {
        try {
            players[playerId]?.setSubtitleUrl(trackId) ?: run {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
                return
            }
            result.success(true)
        } catch (e: Exception) {
            result.error("SUBTITLE_ERROR", "Failed to set subtitles: ${e.message}", null)
        }
    }

    /**
     * A diagnostic snapshot in which missing values become "none". pipVideoUrl is only ever set
     * for regular PiP, so the fallback to pipConfig's streamUrl is what shows the URL during
     * fullscreen PiP.
     */
    fun getStatus(): Map<String, Any> {
        return mapOf(
            "totalPlayers" to players.size,
            "activePlayerId" to (activePlayerId ?: "none"),
            "pipPlayerId" to (pipPlayerId ?: "none"),
            "fullscreenPiPPlayerId" to (fullscreenPiPPlayerId ?: "none"),
            "fullscreenActivitiesCount" to fullscreenActivities.size,
            "playerIds" to players.keys.toList(),
            "isInPiP" to activity.isInPictureInPictureMode,
            "isAnyPiPActive" to isAnyPiPActive,
            "pipVideoUrl" to (pipVideoUrl ?: pipConfig?.streamUrl ?: "none"),
            "pipVideoPosition" to pipVideoPosition,
            "pipContentId" to (pipConfig?.contentId ?: "none"),
            "hasAds" to (pipConfig?.showAds ?: false),
            "adType" to (pipConfig?.adType ?: "none")
        )
    }

    /**
     * ✅ ENHANCED: Detect and nuclear-kill ALL PiP modes on Android
     */
    private fun detectAndKillAllPiP(): Boolean {
        // Works through the PiP sources in a fixed order: the host's own PiP window, the regular
        // PiP player, every registered fullscreen activity, then broadcasts, a delayed
        // bring-to-front and a stop of the remaining players. It returns true when any of the
        // first three steps found something. initPlayer and playVideo use that result to wait 1000
        // ms instead of 100 or 200 ms.
        LogInstrumentation.d("VideoPlayerManager", "🔥 NUCLEAR PiP DETECTION AND DESTRUCTION")

        // Accumulates across steps one to three. Steps five and six run only when it is true,
        // while the broadcasts in step four are sent regardless.
        var pipKilled = false

        try {
            // ✅ 1. CHECK IF ACTIVITY IS IN REGULAR PiP MODE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // moveTaskToBack with nonRoot false moves the task only when this activity is the
                // task's root. Its boolean result is not checked, so pipKilled is set even if
                // nothing moved.
                if (activity.isInPictureInPictureMode) {
                    LogInstrumentation.d("VideoPlayerManager", "🎯 DETECTED: Activity is in PiP mode")

                    isAnyPiPActive = true

                    // Try to move task to back
                    try {
                        activity.moveTaskToBack(false)
                        LogInstrumentation.d("VideoPlayerManager", "✅ Moved PiP task to back")
                    } catch (e: Exception) {
                        LogInstrumentation.w("VideoPlayerManager", "⚠️ Failed to move task to back: ${e.message}")
                    }

                    pipKilled = true
                }
            }

            // ✅ 2. KILL REGULAR PIP PLAYER
            pipPlayerId?.let { playerId ->
                LogInstrumentation.d("VideoPlayerManager", "🎯 DETECTED: Regular PiP player: $playerId")

                isAnyPiPActive = true

                // Force destroy the PiP player
                players[playerId]?.release()
                // The player is released and dropped here. From now on checkSmartContinuation can
                // neither find it nor read its live position.
                players.remove(playerId)

                // Clear state
                NativeVideoPlayerState.clearState(playerId)
                // All regular-PiP fields are reset together, so updatePosition stops recording
                // until a new PiP entry sets pipPlayerId again.
                pipPlayerId = null
                pipVideoUrl = null
                pipVideoPosition = 0
                pipConfig = null

                pipKilled = true
            }

            // ✅ 3. KILL FULLSCREEN PIP ACTIVITIES (ANY NUMBER)
            if (fullscreenPiPPlayerId != null || fullscreenActivities.isNotEmpty()) {
                LogInstrumentation.d("VideoPlayerManager", "🎯 DETECTED: Fullscreen PiP activities: ${fullscreenActivities.size}")

                isAnyPiPActive = true

                // Kill ALL fullscreen activities
                val activitiesCopy = fullscreenActivities.toMap()
                // Iterates a snapshot, so the live map can change during the loop, for example
                // through unregisterFullscreenActivity, without a ConcurrentModificationException.
                activitiesCopy.forEach { (playerId, fullscreenActivity) ->
                    LogInstrumentation.d("VideoPlayerManager", "🔥 KILLING fullscreen activity: $playerId")

                    try {
                        // Each activity gets three escalating close attempts: shutDown, a
                        // CLOSE_FULLSCREEN_PIP broadcast carrying its playerId, and then
                        // finishAndRemoveTask on the UI thread with plain finish as the fallback.
                        fullscreenActivity.shutDown()
                        // Send broadcast to ensure death
                        val closeIntent = Intent("CLOSE_FULLSCREEN_PIP")
                        closeIntent.putExtra("playerId", playerId)
                        activity.sendBroadcast(closeIntent)

                        // Force finish activity
                        activity.runOnUiThread {
                            try {
                                // finishAndRemoveTask also removes the activity's task. That
                                // matters because playVideo launches the fullscreen screen with
                                // FLAG_ACTIVITY_NEW_TASK.
                                fullscreenActivity.finishAndRemoveTask()
                            } catch (e: Exception) {
                                try {
                                    fullscreenActivity.finish()
                                } catch (ex: Exception) {
                                    LogInstrumentation.e("VideoPlayerManager", "Error with finish(): ${ex.message}")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        LogInstrumentation.e("VideoPlayerManager", "Error killing activity $playerId: ${e.message}")
                    }
                }

                // Clear all fullscreen tracking
                fullscreenActivities.clear()
                // pipVideoUrl is not touched in this step. If step two ran, it is already null.
                fullscreenPiPPlayerId = null
                pipConfig = null

                pipKilled = true
            }

            // ✅ 4. NUCLEAR BROADCASTS (Multiple strategies)
            try {
                // Strategy 1: Broadcast to all
                val killAllIntent = Intent("KILL_ALL_FULLSCREEN_ACTIVITIES")
                // These three broadcasts go out on every call, even when nothing was found. This
                // CLOSE_FULLSCREEN_PIP carries no playerId extra, unlike the per-activity one sent
                // above.
                activity.sendBroadcast(killAllIntent)

                // Strategy 2: Global preemption broadcast
                val preemptIntent = Intent("NEW_VIDEO_STARTING")
                activity.sendBroadcast(preemptIntent)

                // Strategy 3: Specific PiP close broadcast
                val closePipIntent = Intent("CLOSE_FULLSCREEN_PIP")
                activity.sendBroadcast(closePipIntent)

                LogInstrumentation.d("VideoPlayerManager", "📢 Nuclear broadcasts sent")
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerManager", "Error sending broadcasts: ${e.message}")
            }

            // ✅ 5. BRING TO FRONT
            if (pipKilled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Scheduled only after a teardown and on API 26 or later. After 200 ms it rechecks
                // the host and acts only if the host is still in PiP.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (activity.isInPictureInPictureMode) {
                        try {
                            // Try to bring activity to front
                            val bringToFrontIntent = Intent(activity, activity.javaClass)
                            // Targets the host activity's own class. CLEAR_TOP finishes any
                            // activities sitting above an existing instance of it in the task.
                            bringToFrontIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT

                            activity.startActivity(bringToFrontIntent)
                            LogInstrumentation.d("VideoPlayerManager", "🔄 Attempted to bring activity to front")
                        } catch (e: Exception) {
                            LogInstrumentation.e("VideoPlayerManager", "Error bringing to front: ${e.message}")
                        }
                    }
                }, 200)
            }

            // ✅ 6. DESTROY ALL REGULAR PLAYER AUDIO (just in case)
            if (pipKilled) {
                // Pauses and stops every player still in the map, including the one the caller is
                // about to start. The caller later restarts playback through playWithConfig or a
                // fresh player.
                try {
                    players.values.forEach { player ->
                        try {
                            player.pause()
                            player.stopPlayback()
                        } catch (e: Exception) {
                            LogInstrumentation.e("VideoPlayerManager", "Error stopping player during PiP kill: ${e.message}")
                        }
                    }

                    // Small delay for cleanup
                    Thread.sleep(300)
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error in PiP audio cleanup: ${e.message}")
                }
            }

            // isAnyPiPActive is reset only on this branch. After a teardown it keeps the true set
            // above until a later call finds nothing or a PiP exit callback clears it.
            if (!pipKilled) {
                LogInstrumentation.d("VideoPlayerManager", "No PiP detected")
                isAnyPiPActive = false
            }

        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error in detectAndKillAllPiP: ${e.message}")
        }

        return pipKilled
    }

    /**
     * ✅ ENHANCED: Check for smart continuation (any video type)
     */
    private fun checkSmartContinuation(config: VideoConfig): Pair<Boolean, Long> {
        // Matches only on streamUrl, checking regular PiP first. Example: PiP shows URL A at 42000
        // ms and the new config has URL A, giving (true, 42000). With URL B it gives (false, 0).
        LogInstrumentation.d("VideoPlayerManager", "Checking for smart continuation")
        LogInstrumentation.d("VideoPlayerManager", "New URL: ${config.streamUrl}")
        LogInstrumentation.d("VideoPlayerManager", "PiP URL: $pipVideoUrl")
        LogInstrumentation.d("VideoPlayerManager", "Fullscreen PiP URL: ${pipConfig?.streamUrl}")

        // Check regular PiP
        if (pipPlayerId != null && pipVideoUrl != null && pipVideoUrl == config.streamUrl) {
            LogInstrumentation.d("VideoPlayerManager", "SMART CONTINUATION: Same video in regular PiP")
            val player = players[pipPlayerId]
            // The live position of the PiP player wins. The stored snapshot is used only when that
            // player is missing from the map.
            val position = player?.getCurrentPosition() ?: pipVideoPosition
            return Pair(true, position)
        }

        // Check fullscreen PiP
        if (fullscreenPiPPlayerId != null && pipConfig?.streamUrl == config.streamUrl) {
            LogInstrumentation.d("VideoPlayerManager", "SMART CONTINUATION: Same video in fullscreen PiP")
            val fullscreenActivity = fullscreenActivities[fullscreenPiPPlayerId]
            // Fullscreen PiP keeps no stored snapshot, so a missing activity yields position 0.
            val position = fullscreenActivity?.getCurrentPosition() ?: 0L
            return Pair(true, position)
        }

        return Pair(false, 0L)
    }

    /**
     * ✅ ENHANCED PiP Update: Track position for any video type
     */
    fun updatePosition(playerId: String, position: Long) {
        // Ids other than the regular PiP player are ignored. The fullscreen PiP position is read
        // from its activity instead.
        if (playerId == pipPlayerId) {
            pipVideoPosition = position
        }
    }

    /**
     * Unknown ids still answer success, so disposing twice is harmless. PiP fields are reset only
     * when this id is the regular PiP player, and fullscreen tracking is left alone.
     */
    fun disposePlayer(playerId: String, result: MethodChannel.Result) {
        try {
            LogInstrumentation.d("VideoPlayerManager", "Disposing player: $playerId")
            players[playerId]?.let { player ->
                player.release()
                // The player is released before it leaves the map, and its saved state is cleared
                // after, so nothing can find a released player through players.
                players.remove(playerId)

                if (activePlayerId == playerId) {
                    activePlayerId = null
                }

                if (pipPlayerId == playerId) {
                    pipPlayerId = null
                    pipVideoUrl = null
                    pipVideoPosition = 0
                    pipConfig = null
                    isAnyPiPActive = false
                }

                NativeVideoPlayerState.clearState(playerId)
                result.success(true)
            } ?: result.success(true)
        } catch (e: Exception) {
            result.error("DISPOSE_ERROR", "Failed to dispose player: ${e.message}", null)
        }
    }

    /**
     * Reads only NativeVideoPlayerState, so it answers even when no player with this id is in the
     * map.
     */
    fun hasSubtitles(playerId: String, result: MethodChannel.Result) {
        try {
            val state = NativeVideoPlayerState
            result.success(state.getAvailableSubtitles(playerId).isNotEmpty())
        } catch (e: Exception) {
            result.error("SUBTITLE_ERROR", "Failed to check subtitles: ${e.message}", null)
        }
    }

    fun isSubtitlesEnabled(playerId: String, result: MethodChannel.Result) {
        try {
            // Like hasSubtitles, this reads only the saved state and never asks the player.
            result.success(NativeVideoPlayerState.areSubtitlesEnabled(playerId))
        } catch (e: Exception) {
            result.error("SUBTITLE_ERROR", "Failed to check if subtitles enabled: ${e.message}", null)
        }
    }

    fun enableSubtitles(playerId: String, enable: Boolean, result: MethodChannel.Result) {
        try {
            val state = NativeVideoPlayerState
            state.setSubtitlesEnabled(playerId, enable)
            // Disabling also clears the chosen track. If tracks [en, es] had es chosen, disabling
            // and then enabling selects en, the first available track.
            if (!enable) state.setSubtitleTrack(playerId, null, false)
            // The player's text track follows: the chosen (or first) track, or none.
            players[playerId]?.let { player ->
                if (enable) player.selectSubtitleTrack(state.getCurrentSubtitleTrack(playerId) ?: state.getAvailableSubtitles(playerId).firstOrNull()?.id ?: "")
                else player.disableSubtitles()
            }
            // Success is sent whether or not a player exists. A missing player only leaves the
            // saved state changed.
            result.success(true)
        } catch (e: Exception) {
            result.error("SUBTITLE_ERROR", "Failed to enable/disable subtitles: ${e.message}", null)
        }
    }

    /**
     * On exit, the regular PiP player is released and removed rather than restored inline, and
     * Flutter is sent onPiPClosed. Fullscreen PiP is not handled here; it reports through
     * onFullscreenExitedPiP.
     */
    fun onPictureInPictureModeChanged(isInPiP: Boolean) {
        LogInstrumentation.d("VideoPlayerManager", "PiP mode changed: $isInPiP")
        // Entering PiP sets the flag and exiting clears it, whichever kind of PiP is involved.
        isAnyPiPActive = isInPiP

        if (!isInPiP) {
            pipPlayerId?.let { playerId ->
                LogInstrumentation.d("VideoPlayerManager", "User exited PiP, disposing: $playerId")
                players[playerId]?.release()
                players.remove(playerId)
                NativeVideoPlayerState.clearState(playerId)
                pipPlayerId = null
                pipVideoUrl = null
                pipVideoPosition = 0
                pipConfig = null
                isAnyPiPActive = false
                activity.runOnUiThread {
                    notifyPiPClosed(playerId)
                }
            }
        }

        // Runs after the exit branch, so a PiP player that was just removed is no longer notified.
        // Each player's failure is caught separately.
        players.values.forEach { player ->
            try {
                player.setPipMode(isInPiP)
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerManager", "Error updating PiP mode for player: ${e.message}")
            }
        }
    }

    /**
     * Runs from clearSingleton. It tears down PiP first, which can block for 300 ms, then releases
     * every player and resets all tracking fields.
     */
    fun dispose() {
        try {
            LogInstrumentation.d("VideoPlayerManager", "Disposing VideoPlayerManager")

            // ✅ FORCE KILL ALL PIP BEFORE DISPOSE
            detectAndKillAllPiP()

            // Each release has its own try, so one failing player does not keep the rest from
            // being released.
            players.values.forEach { player ->
                try {
                    player.release()
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error disposing player: ${e.message}")
                }
            }
            players.clear()
            fullscreenActivities.clear()
            activePlayerId = null
            pipPlayerId = null
            fullscreenPiPPlayerId = null
            pipVideoUrl = null
            pipVideoPosition = 0
            pipConfig = null
            isAnyPiPActive = false
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error during dispose: ${e.message}")
        }
    }

    /**
     * A null exceptPlayerId stops every player. Each stopped player costs a 100 ms sleep plus a
     * final 200 ms, so stopping three others blocks for about 500 ms.
     */
    private fun stopOtherPlayers(exceptPlayerId: String?) {
        LogInstrumentation.d("VideoPlayerManager", "Force stopping all players except: $exceptPlayerId")

        val playersToStop = mutableListOf<String>()
        players.forEach { (playerId, player) ->
            if (playerId != exceptPlayerId) {
                LogInstrumentation.d("VideoPlayerManager", "Stopping player: $playerId")
                try {
                    player.pause()
                    player.stopPlayback()
                    Thread.sleep(100)
                    // The id is recorded only after release succeeds. A player whose stop throws
                    // stays in the map and keeps its saved state.
                    player.release()
                    playersToStop.add(playerId)
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error stopping player $playerId: ${e.message}")
                }
            }
        }

        // Removal happens in a second loop because removing entries inside players.forEach would
        // modify the map while iterating it.
        playersToStop.forEach { playerId ->
            players.remove(playerId)
            NativeVideoPlayerState.clearState(playerId)
        }

        // Keeps activePlayerId only when it is the spared player.
        if (activePlayerId != exceptPlayerId) {
            activePlayerId = null
        }

        try {
            Thread.sleep(200)
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error in cleanup delay: ${e.message}")
        }
    }

    /**
     * Creates a fresh CustomVideoPlayer for this id after a delay, replacing any existing one, and
     * answers the Result only from the posted block. playVideo's inline path needs this to have
     * finished first.
     */
    fun initPlayer(playerId: String, result: MethodChannel.Result) {
        try {
            LogInstrumentation.d("VideoPlayerManager", "INITIALIZING PLAYER: $playerId")

            // ✅ FORCE KILL ALL PIP BEFORE INITIALIZATION
            val hadPiP = detectAndKillAllPiP()

            stopOtherPlayers(playerId)

            // ✅ LONGER DELAY IF PiP WAS ACTIVE
            val delayMs = if (hadPiP == true) 1000L else 100L
            LogInstrumentation.d("VideoPlayerManager", "Waiting ${delayMs}ms for PiP destruction")

            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    // stopOtherPlayers spared this id, so an existing player with it is released
                    // and replaced here. Its NativeVideoPlayerState entry is left in place.
                    players[playerId]?.release()
                    players.remove(playerId)
                    val player = CustomVideoPlayer(activity, playerId, channel)
                    player.setManager(this)
                    players[playerId] = player
                    LogInstrumentation.d("VideoPlayerManager", "Player initialized: $playerId")
                    result.success(true)
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error in delayed initialization: ${e.message}")
                    result.error("INIT_ERROR", "Failed to initialize player: ${e.message}", null)
                }
            }, delayMs)
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error initializing player: ${e.message}")
            result.error("INIT_ERROR", "Failed to initialize player: ${e.message}", null)
        }
    }

    /**
     * Resumes an existing player with no PiP teardown and without stopping others, unlike
     * playVideo and resumeLivestream.
     */
    fun playPlayer(playerId: String, result: MethodChannel.Result) {
        try {
            LogInstrumentation.d("VideoPlayerManager", "🎬 PLAY REQUEST for: $playerId")

            players[playerId]?.let { player ->
                player.play()
                activePlayerId = playerId
                result.success(true)
            } ?: result.error("PLAYER_NOT_FOUND", "Player not found", null)
        } catch (e: Exception) {
            result.error("PLAY_ERROR", "Failed to play: ${e.message}", null)
        }
    }

    /**
     * ✅ ENHANCED: Play video with smart handling and aggressive PiP killing
     */
    fun playVideo(playerId: String, config: VideoConfig, result: MethodChannel.Result) {
        try {
            LogInstrumentation.d("VideoPlayerManager", "🎬 PLAYING VIDEO: $playerId")
            LogInstrumentation.d("VideoPlayerManager", "URL: ${config.streamUrl}")
            LogInstrumentation.d("VideoPlayerManager", "Subtitle URL: ${config.subtitleUrl}")
            LogInstrumentation.d("VideoPlayerManager", "Subtitles Enabled: ${config.subtitlesEnabled}")
            LogInstrumentation.d("VideoPlayerManager", "Ads Enabled: ${config.showAds}")
            LogInstrumentation.d("VideoPlayerManager", "Ad URL: ${config.adUrl}")
            LogInstrumentation.d("VideoPlayerManager", "Ad Type: ${config.adType}")

            // ✅ FULLSCREEN QUICKPLAY - NO CUSTOMVIDEOPLAYER
            if (config.fullscreen && config.useQuickPlay && !config.contentId.isNullOrEmpty()) {
                LogInstrumentation.d("VideoPlayerManager", "🚀 FULLSCREEN QUICKPLAY - Bypassing CustomVideoPlayer")

                // Configure QuickPlay manager
                configureQuickPlay()

                // Kill any existing PiP
                detectAndKillAllPiP()
                // Spares an inline player with the same id if one exists, so that player is
                // neither stopped nor released on this path.
                stopOtherPlayers(playerId)

                // Create temporary player for state saving only
                val tempPlayer = ExoPlayer.Builder(activity).build()

                // Save state for consistency
                NativeVideoPlayerState.saveState(playerId, tempPlayer, config)
                // Marks this id's saved state as fullscreen and direct. The intent extra
                // isDirectFullscreen below carries the same flag.
                NativeVideoPlayerState.setInFullscreen(playerId, true)
                NativeVideoPlayerState.setDirectFullscreen(playerId, true)

                // Wait for QuickPlay config and launch fullscreen
                val launchDelay = 500L
                LogInstrumentation.d("VideoPlayerManager", "⏳ Waiting ${launchDelay}ms for QuickPlay config + launch")

                // The Result is answered only from this posted block, either once startActivity
                // has been called or with FULLSCREEN_ERROR.
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        // Launch fullscreen directly - no CustomVideoPlayer
                        val intent = Intent(activity, FullScreenVideoActivity::class.java).apply {
                            putExtra("playerId", playerId)
                            putExtra("autoPlay", config.autoPlay)
                            putExtra("isDirectFullscreen", true)
                            // FLAG_ACTIVITY_NEW_TASK can place the fullscreen screen in a separate
                            // task, which is why detectAndKillAllPiP closes it with
                            // finishAndRemoveTask.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        LogInstrumentation.d("VideoPlayerManager", "=== FULLSCREEN QUICKPLAY DEBUG ===")
                        LogInstrumentation.d("VideoPlayerManager", "PlayerId: $playerId")
                        LogInstrumentation.d("VideoPlayerManager", "ContentId: ${config.contentId}")
                        LogInstrumentation.d("VideoPlayerManager", "CatalogType: ${config.catalogType}")
                        LogInstrumentation.d("VideoPlayerManager", "VideoType: ${config.videoType}")
                        LogInstrumentation.d("VideoPlayerManager", "==================================")

                        activity.startActivity(intent)

                        // Cleanup temp player
                        Handler(Looper.getMainLooper()).postDelayed({
                            // The temporary ExoPlayer is released 200 ms after launch, or at once
                            // if launching throws. It is never used to play.
                            tempPlayer.release()
                        }, 200)

                        LogInstrumentation.d("VideoPlayerManager", "Fullscreen QuickPlay launched successfully")
                        result.success(true)

                    } catch (e: Exception) {
                        LogInstrumentation.e("VideoPlayerManager", "Error launching fullscreen: ${e.message}")
                        tempPlayer.release()
                        result.error("FULLSCREEN_ERROR", "Failed to launch fullscreen: ${e.message}", null)
                    }
                }, launchDelay)

                // Returning here skips every inline step. The Result is still pending until the
                // posted launch block answers it.
                return // Exit early - no inline player needed
            }

            // ✅ INLINE PLAYBACK - WITH CUSTOMVIDEOPLAYER

            // ✅ 1. CHECK SMART CONTINUATION FIRST
            // The PiP kill below clears the PiP ids, URL and config this compares, and releases
            // the regular PiP player whose live position it reads.
            val (isSmartContinuation, startPosition) = checkSmartContinuation(config)

            // ✅ 2. FORCE KILL ALL PIP
            val hadPiP = detectAndKillAllPiP()

            // ✅ 3. STOP PREVIOUS PLAYER IF DIFFERENT CONTENT
            try {
                // With no saved config the content counts as the same. QuickPlay configs compare
                // contentId, and all others compare streamUrl. Example: existing URL A and new URL
                // A keeps it running, while new URL B pauses and stops it and waits 200 ms.
                val existingPlayer = players[playerId]
                if (existingPlayer != null) {
                    val existingState = NativeVideoPlayerState.getPlayerState(playerId)
                    val existingConfig = existingState?.config

                    // The if-expression runs only when existingConfig is non-null, which is what
                    // allows its fields to be read without a null check.
                    val isSameContent = existingConfig == null || if (config.useQuickPlay) {
                        existingConfig.contentId == config.contentId
                    } else {
                        existingConfig.streamUrl == config.streamUrl
                    }

                    if (!isSameContent) {
                        LogInstrumentation.d("VideoPlayerManager", "🛑 Switching content - stopping existing player: $playerId")
                        existingPlayer.pause()
                        existingPlayer.stopPlayback()
                        // Blocks the calling thread. The player stays in the map either way and is
                        // reloaded by the playWithConfig call below.
                        Thread.sleep(200)
                    } else {
                        LogInstrumentation.d("VideoPlayerManager", "⏩ Same content - keeping player running: $playerId")
                    }
                }
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerManager", "Error checking existing player: ${e.message}")
            }

            // This path needs a player already created by initPlayer and never creates one itself.
            val player = players[playerId] ?: run {
                LogInstrumentation.e("VideoPlayerManager", "Player not found: $playerId")
                result.error("PLAYER_NOT_FOUND", "Player not initialized", null)
                return
            }

            // ✅ 4. STOP OTHER PLAYERS (except this one)
            stopOtherPlayers(playerId)

            // ✅ 5. LONGER DELAY IF PiP WAS ACTIVE
            val playDelay = if (hadPiP == true) 1000L else 200L
            LogInstrumentation.d("VideoPlayerManager", "⏳ Waiting ${playDelay}ms for PiP destruction before playing")

            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    if (isSmartContinuation) {
                        LogInstrumentation.d("VideoPlayerManager", "🎯 SMART CONTINUATION from position: $startPosition")
                        // This block already runs on the main looper, so runOnUiThread sends the
                        // event at once, before playback starts. For example, a PiP at 42000 ms
                        // with the same URL makes this player start at 42000 ms.
                        activity.runOnUiThread {
                            notifySmartContinuation(playerId, startPosition, config)
                        }
                        // autoPlay is forced true so the continuation plays even if the incoming
                        // config asked not to.
                        val newConfig = config.copy(autoPlay = true)
                        player.playWithConfigAt(newConfig, startPosition)
                    } else {
                        LogInstrumentation.d("VideoPlayerManager", "🆕 NEW VIDEO playback")
                        player.playWithConfig(config)
                    }

                    activePlayerId = playerId

                    // detectAndKillAllPiP cleared pipPlayerId earlier in this call, so this
                    // matches when PiP was entered for this id during the delay.
                    if (pipPlayerId == playerId) {
                        pipVideoUrl = config.streamUrl
                        pipConfig = config
                    }

                    LogInstrumentation.d("VideoPlayerManager", "Video started successfully: $playerId")
                    result.success(true)
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error in delayed play: ${e.message}")
                    result.error("PLAY_ERROR", "Failed to play video: ${e.message}", null)
                }
            }, playDelay)

        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error playing video: ${e.message}")
            result.error("PLAY_ERROR", "Failed to play video: ${e.message}", null)
        }
    }

    /**
     * The player stays in the map. activePlayerId is cleared only when this player was the active
     * one.
     */
    fun pausePlayer(playerId: String, result: MethodChannel.Result) {
        try {
            players[playerId]?.let { player ->
                player.pause()
                if (activePlayerId == playerId) {
                    activePlayerId = null
                }
                result.success(true)
            } ?: result.error("PLAYER_NOT_FOUND", "Player not found", null)
        } catch (e: Exception) {
            result.error("PAUSE_ERROR", "Failed to pause: ${e.message}", null)
        }
    }

    /**
     * Stops but does not release, so the player stays available for a later playVideo or
     * playPlayer call.
     */
    fun stopPlayer(playerId: String, result: MethodChannel.Result) {
        try {
            players[playerId]?.let { player ->
                player.stopPlayback()
                if (activePlayerId == playerId) {
                    activePlayerId = null
                }
                result.success(true)
            } ?: result.error("PLAYER_NOT_FOUND", "Player not found", null)
        } catch (e: Exception) {
            result.error("STOP_ERROR", "Failed to stop: ${e.message}", null)
        }
    }

    /**
     * Only asks the player. The fullscreen activity adds itself to fullscreenActivities through
     * registerFullscreenActivity.
     */
    fun enterFullscreen(playerId: String, result: MethodChannel.Result) {
        try {
            players[playerId]?.let { player ->
                player.requestFullscreen()
                result.success(true)
            } ?: result.error("PLAYER_NOT_FOUND", "Player not found", null)
        } catch (e: Exception) {
            result.error("FULLSCREEN_ERROR", "Failed to enter fullscreen: ${e.message}", null)
        }
    }

    fun exitFullscreen(playerId: String, result: MethodChannel.Result) {
        try {
            // Closing the fullscreen screen hands playback back to the inline player.
            fullscreenActivities[playerId]?.finish()
            // Answers true even when no fullscreen activity is registered for this id.
            result.success(true)
        } catch (e: Exception) {
            result.error("FULLSCREEN_ERROR", "Failed to exit fullscreen: ${e.message}", null)
        }
    }

    /**
     * Needs API 26 or later. It tears down other PiP first; when something was found, that also
     * pauses and stops every player, this one included, and blocks for 300 ms. After another 300
     * ms it requests a 16:9 PiP window and answers with whether the system entered it.
     */
    fun enterPictureInPicture(playerId: String, result: MethodChannel.Result) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LogInstrumentation.d("VideoPlayerManager", "📺 Entering PiP for: $playerId")

                // ✅ FORCE DESTROY ALL OTHER PIP MODES FIRST
                detectAndKillAllPiP()

                // ✅ WAIT A BIT FOR CLEANUP
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        val aspectRatio = Rational(16, 9)

                        val pipParams = PictureInPictureParams.Builder()
                            .setAspectRatio(aspectRatio)
                            .build()

                        // The tracking fields are touched only when this returns true. On false
                        // the Result carries false and the state is unchanged.
                        val entered = activity.enterPictureInPictureMode(pipParams)

                        if (entered) {
                            pipPlayerId = playerId
                            // The PiP player is tracked through pipPlayerId instead, so it no
                            // longer counts as the active inline player.
                            activePlayerId = null
                            isAnyPiPActive = true

                            val player = players[playerId]
                            val state = NativeVideoPlayerState.getPlayerState(playerId)
                            pipVideoUrl = state?.config?.streamUrl
                            // Snapshot in milliseconds, or 0 when the player is missing.
                            // updatePosition keeps it current afterwards.
                            pipVideoPosition = player?.getCurrentPosition() ?: 0
                            pipConfig = state?.config

                            LogInstrumentation.d("VideoPlayerManager", "PiP entered successfully: $playerId")
                        }

                        result.success(entered)
                    } catch (e: Exception) {
                        LogInstrumentation.e("VideoPlayerManager", "Error in PiP entry: ${e.message}")
                        result.error("PIP_ERROR", "Failed to enter PiP: ${e.message}", null)
                    }
                }, 300)
            } else {
                result.error("PIP_NOT_SUPPORTED", "PiP not supported on this device", null)
            }
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error entering PiP: ${e.message}")
            result.error("PIP_ERROR", "Failed to enter PiP: ${e.message}", null)
        }
    }

    // Fullscreen activity management
    fun registerFullscreenActivity(playerId: String, activity: FullScreenVideoActivity) {
        LogInstrumentation.d("VideoPlayerManager", "Registering fullscreen activity: $playerId")
        // A second registration for the same id replaces the earlier entry without finishing that
        // activity.
        fullscreenActivities[playerId] = activity
    }

    /**
     * Fullscreen-PiP fields are reset only when this id is the fullscreen PiP one. That reset also
     * nulls the pipConfig that regular PiP shares.
     */
    fun unregisterFullscreenActivity(playerId: String) {
        LogInstrumentation.d("VideoPlayerManager", "Unregistering fullscreen activity: $playerId")
        fullscreenActivities.remove(playerId)
        if (fullscreenPiPPlayerId == playerId) {
            fullscreenPiPPlayerId = null
            pipConfig = null
            isAnyPiPActive = false
        }
    }

    /**
     * The parameter named activity shadows the host field, which is why the UI-thread post below
     * goes through this.activity.
     */
    fun onFullscreenEnteredPiP(playerId: String, activity: FullScreenVideoActivity) {
        LogInstrumentation.d("VideoPlayerManager", "FullScreen activity entered PiP: $playerId")
        fullscreenPiPPlayerId = playerId
        isAnyPiPActive = true

        val state = NativeVideoPlayerState.getPlayerState(playerId)
        // Null when this id has no saved state, in which case the event sends an empty streamUrl
        // and hasAds false.
        pipConfig = state?.config

        this.activity.runOnUiThread {
            // notifyFullscreenPiPStarted reads pipConfig when it runs, so it sees the value set
            // just above.
            notifyFullscreenPiPStarted(playerId, activity)
        }
    }

    /**
     * Tracking is cleared only for the matching id, but Flutter is notified for any id.
     */
    fun onFullscreenExitedPiP(playerId: String) {
        LogInstrumentation.d("VideoPlayerManager", "FullScreen activity exited PiP: $playerId")
        if (fullscreenPiPPlayerId == playerId) {
            fullscreenPiPPlayerId = null
            pipConfig = null
            isAnyPiPActive = false
        }

        activity.runOnUiThread {
            notifyFullscreenPiPClosed(playerId)
        }
    }

    /**
     * Cycles off, first, next and so on, last, then off. Example with tracks [en, es, fr]: off
     * gives en ("enabled"), en gives es ("switched"), es gives fr ("switched"), and fr gives
     * "disabled".
     */
    fun toggleSubtitles(playerId: String, result: MethodChannel.Result) {
        try {
            LogInstrumentation.d("VideoPlayerManager", "Toggling subtitles for: $playerId")

            val state = NativeVideoPlayerState
            val availableSubtitles = state.getAvailableSubtitles(playerId)

            // With no tracks the toggle fails instead of changing any state.
            if (availableSubtitles.isEmpty()) {
                result.error("NO_SUBTITLES", "No subtitle tracks available", null)
                return
            }

            val currentTrackId = state.getCurrentSubtitleTrack(playerId)
            val isEnabled = state.areSubtitlesEnabled(playerId)

            val response = mutableMapOf<String, Any>()

            if (isEnabled && currentTrackId != null) {
                // A current id missing from the list gives -1. Since -1 is less than size minus 1,
                // track 0 is then chosen and reported as "switched".
                val currentIndex = availableSubtitles.indexOfFirst { it.id == currentTrackId }
                if (currentIndex < availableSubtitles.size - 1) {
                    val nextTrack = availableSubtitles[currentIndex + 1]
                    // The saved state is updated before the player, so later reads through
                    // NativeVideoPlayerState match the track just applied.
                    NativeVideoPlayerState.setSubtitleTrack(playerId, nextTrack.id, true)
                    players[playerId]?.selectSubtitleTrack(nextTrack.id)

                    response["action"] = "switched"
                    response["trackId"] = nextTrack.id
                    response["trackLabel"] = nextTrack.label

                    activity.runOnUiThread {
                        notifySubtitleSelected(playerId, nextTrack)
                    }
                } else {
                    NativeVideoPlayerState.setSubtitleTrack(playerId, null, false)
                    players[playerId]?.disableSubtitles()

                    response["action"] = "disabled"
                    response["trackId"] = "none"

                    activity.runOnUiThread {
                        notifySubtitleDisabled(playerId)
                    }
                }
            } else {
                // This branch also handles the case of being enabled with no chosen track, which
                // starts again from the first track.
                val firstTrack = availableSubtitles.first()
                state.setSubtitleTrack(playerId, firstTrack.id, true)
                players[playerId]?.selectSubtitleTrack(firstTrack.id)

                response["action"] = "enabled"
                response["trackId"] = firstTrack.id
                response["trackLabel"] = firstTrack.label

                activity.runOnUiThread {
                    notifySubtitleEnabled(playerId, firstTrack)
                }
            }

            // Flutter gets the action, a trackId ("none" when disabled) and, for enabled or
            // switched, the track label.
            result.success(response)

        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error toggling subtitles: ${e.message}")
            result.error("SUBTITLE_ERROR", "Failed to toggle subtitles: ${e.message}", null)
        }
    }

    /**
     * No check that an ad is playing is made here; the call goes straight to the player. Success
     * is sent before the log line.
     */
    fun skipAd(playerId: String, result: MethodChannel.Result) {
        try {
            players[playerId]?.let { player ->
                player.skipAd()
                result.success(true)
                LogInstrumentation.d("VideoPlayerManager", "Ad skipped for player: $playerId")
            } ?: result.error("PLAYER_NOT_FOUND", "Player not found", null)
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error skipping ad: ${e.message}")
            result.error("AD_SKIP_ERROR", "Failed to skip ad: ${e.message}", null)
        }
    }

    fun checkAdStatus(playerId: String, result: MethodChannel.Result) {
        try {
            // Flutter receives whatever hasAdsAndFlag returns, unchanged.
            players[playerId]?.let { player ->
                result.success(player.hasAdsAndFlag())
            } ?: result.error("PLAYER_NOT_FOUND", "Player not found", null)
        } catch (e: Exception) {
            result.error("AD_CHECK_ERROR", "Failed to check ad status: ${e.message}", null)
        }
    }

    /**
     * The Result-based counterpart of resumeFromPipDirect. It needs both saved state and config,
     * answers success before the posted playback runs, and sends no onPiPRestoreToInline event.
     */
    fun resumeFromPiP(playerId: String, position: Long, result: MethodChannel.Result) {
        try {
            LogInstrumentation.d("PiPResume", "=== resumeFromPiP called: playerId=$playerId position=$position ===")
            val player = players[playerId] ?: run {
                LogInstrumentation.e("PiPResume", "Player not found: $playerId. Available: ${players.keys}")
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
                return
            }
            val state = NativeVideoPlayerState.getPlayerState(playerId)
            val config = state?.config

            if (state != null && config != null) {
                LogInstrumentation.d("PiPResume", "Config: streamUrl=${config.streamUrl} useQuickPlay=${config.useQuickPlay} contentId=${config.contentId} autoPlay=${config.autoPlay}")
                LogInstrumentation.d("PiPResume", "State: isInFullscreen=${state.hasStartedPlaying} wasInFullscreen=${state.wasInFullscreen} currentPosition=${state.currentPosition}")

                // Only autoPlay and fullscreen change, so the saved ads and subtitle settings
                // carry into the resumed inline playback.
                val resumeConfig = config.copy(autoPlay = true, fullscreen = false)
                activity.runOnUiThread {
                    LogInstrumentation.d("PiPResume", "Calling playWithConfig on UI thread")
                    player.playWithConfigAt(resumeConfig, position)
                }
                activePlayerId = playerId
                result.success(true)
            } else {
                LogInstrumentation.e("PiPResume", "No config for: $playerId")
                result.error("NO_CONFIG", "No config found for player", null)
            }
        } catch (e: Exception) {
            LogInstrumentation.e("PiPResume", "Error: ${e.message}")
            result.error("RESUME_ERROR", "Failed to resume from PiP: ${e.message}", null)
        }
    }

    /**
     * Does the same PiP teardown and stopping of others as playVideo, but with no delay:
     * resumePlayer runs right after, on the calling thread.
     */
    fun resumeLivestream(playerId: String, result: MethodChannel.Result) {
        try {
            LogInstrumentation.d("VideoPlayerManager", "Resuming livestream: $playerId")
            detectAndKillAllPiP()
            stopOtherPlayers(playerId)

            players[playerId]?.let { player ->
                player.resumePlayer()
                activePlayerId = playerId
                result.success(true)
            } ?: result.error("PLAYER_NOT_FOUND", "Player not found", null)
        } catch (e: Exception) {
            result.error("RESUME_ERROR", "Failed to resume livestream: ${e.message}", null)
        }
    }

    /**
     * true means at least one PiP window, PiP player or fullscreen activity was torn down.
     */
    fun closePiP(result: MethodChannel.Result) {
        try {
            val wasClosed = detectAndKillAllPiP()
            result.success(wasClosed)
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error closing PiP: ${e.message}")
            result.error("PIP_CLOSE_ERROR", "Failed to close PiP: ${e.message}", null)
        }
    }

    /**
     * Called only from playVideo's fullscreen QuickPlay path, before the PiP teardown.
     */
    private fun configureQuickPlay() {
        try {
            LogInstrumentation.d("VideoPlayerManager", "Configuring QuickPlay for fullscreen...")

            // Only logs; the QuickPlay config itself comes from the Flutter side
            LogInstrumentation.d("VideoPlayerManager", "QuickPlay config should be set from Flutter side")

        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error configuring QuickPlay: ${e.message}")
        }
    }

    // Private notification methods
    private fun notifySmartContinuation(playerId: String, position: Long, config: VideoConfig) {
        // Every notify method catches its own invokeMethod failure. Callers post them with
        // runOnUiThread because a Flutter channel has to be called on the platform main thread.
        try {
            channel.invokeMethod("onSmartContinuation", mapOf(
                "playerId" to playerId,
                "fromPosition" to position,
                "streamUrl" to config.streamUrl,
                "hasAds" to config.showAds
            ))
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error sending smart continuation event: ${e.message}")
        }
    }

    private fun notifyPiPClosed(playerId: String) {
        try {
            // Sent only from the exit branch of onPictureInPictureModeChanged, so the reason
            // string is fixed.
            channel.invokeMethod("onPiPClosed", mapOf(
                "playerId" to playerId,
                "reason" to "user_exited_pip"
            ))
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error sending PiP close event: ${e.message}")
        }
    }

    private fun notifyFullscreenPiPStarted(playerId: String, activity: FullScreenVideoActivity) {
        try {
            // The position is read from the fullscreen activity at send time, not from
            // pipVideoPosition.
            channel.invokeMethod("onFullscreenPiPStarted", mapOf(
                "playerId" to playerId,
                "streamUrl" to (pipConfig?.streamUrl ?: ""),
                "position" to activity.getCurrentPosition(),
                "hasAds" to (pipConfig?.showAds ?: false)
            ))
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error sending fullscreen PiP event: ${e.message}")
        }
    }

    private fun notifyFullscreenPiPClosed(playerId: String) {
        try {
            // Uses the same reason string as the regular close. The separate method name is what
            // lets Flutter tell the two PiP kinds apart.
            channel.invokeMethod("onFullscreenPiPClosed", mapOf(
                "playerId" to playerId,
                "reason" to "user_exited_pip"
            ))
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error sending fullscreen PiP close event: ${e.message}")
        }
    }

    private fun notifySubtitleEnabled(playerId: String, track: SubtitleTrack) {
        try {
            // Sends the same payload as notifySubtitleSelected. Only the toggle's Result action
            // tells "enabled" from "switched".
            channel.invokeMethod("onSubtitleTrackChanged", mapOf(
                "playerId" to playerId,
                "trackId" to track.id,
                "trackLabel" to track.label,
                "enabled" to true
            ))
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error sending subtitle event: ${e.message}")
        }
    }

    private fun notifySubtitleSelected(playerId: String, track: SubtitleTrack) {
        try {
            channel.invokeMethod("onSubtitleTrackChanged", mapOf(
                "playerId" to playerId,
                "trackId" to track.id,
                "trackLabel" to track.label,
                "enabled" to true
            ))
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error sending subtitle event: ${e.message}")
        }
    }

    private fun notifySubtitleDisabled(playerId: String) {
        try {
            // The disabled event carries trackId "none" and no trackLabel key.
            channel.invokeMethod("onSubtitleTrackChanged", mapOf(
                "playerId" to playerId,
                "trackId" to "none",
                "enabled" to false
            ))
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error sending subtitle event: ${e.message}")
        }
    }
}
