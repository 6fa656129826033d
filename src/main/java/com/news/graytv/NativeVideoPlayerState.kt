/*
 * Keeps per-player video state in one process-wide object keyed by player id, so a player's
 * position, fullscreen flags, subtitle choice and start and completion markers outlive the screens
 * that show it. saveState builds or rebuilds an entry, the setters change it in place, and
 * clearState removes it along with any livestream timer. Turning subtitles on or off is copied to
 * every other entry and written to SharedPreferences, which can only be reached after init has
 * stored a context. init also registers AppLifecycleObserver, which sets the shared session mute
 * flag back to true whenever the app returns to the foreground.
 */
package com.news.graytv

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.util.Timer

/**
 * Singleton to manage video player instances across navigation events.
 */
@Instrumented
object NativeVideoPlayerState {
    
    /**
     * Every field is mutable, so callers holding an instance see later setter changes. saveState
     * replaces the whole object, so a reference taken before that call goes stale.
     */
    data class PlayerState(
        var player: ExoPlayer?,
        var config: VideoConfig?,
        var currentPosition: Long = 0,
        var isPlaying: Boolean = false,
        var isInFullscreen: Boolean = false,
        var wasInFullscreen: Boolean = false,
        var isDirectFullscreen: Boolean = false,
        var availableSubtitles: List<SubtitleTrack> = emptyList(),
        var currentSubtitleTrack: String? = null,
        var subtitlesEnabled: Boolean = true,
        var subtitleOffset: Long = 0,
        var hasStartedPlaying: Boolean = false,
        var videoStartEventSent: Boolean = false,
        var isCompleted: Boolean = false
    )
    
    /**
     * Entries exist from saveState until clearState. Most methods here silently do nothing for an
     * id with no entry.
     */
    private val players = mutableMapOf<String, PlayerState>()
    /**
     * Holds at most one Timer per player id, because startLivestreamTimer cancels any existing one
     * before adding another.
     */
    private val timers = mutableMapOf<String, Timer>()
    // Per-player mute flags (currently not read or written)
    private val playerMuteFlags = mutableMapOf<String, Boolean>()
    
    // Global session mute state for autoplay
    // Reset to true when app comes to foreground
    @Volatile
    private var sessionMuted: Boolean = true
    
    /**
     * Set global session mute state
     */
    @JvmStatic
    fun setSessionMuted(muted: Boolean) {
        // The field is @Volatile, so a write here is seen by reads on other threads, such as the
        // livestream timer thread.
        sessionMuted = muted
    }
    
    /**
     * Update playback position for a player
     */
    fun updatePlayback(playerId: String, position: Long, playing: Boolean) {
        // This only updates an existing entry. It never creates one, so it has no effect before
        // saveState.
        players[playerId]?.let { state ->
            state.currentPosition = position
            state.isPlaying = playing
        }
    }
    
    /**
     * Set the global session mute state; the player id is not used
     */
    fun setSessionMutedForPlayer(playerId: String, muted: Boolean) {
        sessionMuted = muted
    }
    
    // Shared preferences for global subtitle settings
    private fun getPreferences(): SharedPreferences? {
        // This returns null before init, so subtitle preference writes are skipped and reads fall
        // back to true.
        return appContext?.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
    }
    
    private var appContext: Context? = null
    
    /**
     * Initialize the singleton with application context
     */
    fun init(context: Context) {
        // Keeping the application context rather than the caller's means the singleton holds no
        // Activity.
        this.appContext = context.applicationContext
        
        // Register app lifecycle observer to reset sessionMuted on foreground
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver())
    }
    
    fun getPlayerState(playerId: String): PlayerState? {
        return players[playerId]
    }
    
    /**
     * The live player's position wins, then the previous entry's, then 0. For example, with a null
     * player and a stored 12000, the result is 12000. The fullscreen flags are always reset, and
     * the subtitle and progress flags carry over.
     */
    fun saveState(playerId: String, player: ExoPlayer?, config: VideoConfig?) {
        val existingState = players[playerId]
        // This is read first so that a brand-new entry starts with the persisted global subtitle
        // choice.
        val globalSubtitlesEnabled = isGlobalSubtitlesEnabled()
        
        players[playerId] = PlayerState(
            player = player,
            config = config,
            currentPosition = player?.currentPosition ?: existingState?.currentPosition ?: 0,
            isPlaying = player?.isPlaying ?: false,
            isInFullscreen = false,
            wasInFullscreen = false,
            isDirectFullscreen = false,
            availableSubtitles = existingState?.availableSubtitles ?: emptyList(),
            currentSubtitleTrack = existingState?.currentSubtitleTrack,
            subtitlesEnabled = existingState?.subtitlesEnabled ?: globalSubtitlesEnabled,
            subtitleOffset = existingState?.subtitleOffset ?: 0,
            hasStartedPlaying = existingState?.hasStartedPlaying ?: false,
            videoStartEventSent = existingState?.videoStartEventSent ?: false,
            isCompleted = existingState?.isCompleted ?: false
        )
        LogInstrumentation.d("NativeVideoPlayerState", "Saved state for $playerId: subtitles=${players[playerId]?.availableSubtitles?.size ?: 0}, enabled=${players[playerId]?.subtitlesEnabled}")
    }
    
    fun isCompleted(playerId: String): Boolean {
        return players[playerId]?.isCompleted ?: false
    }
    
    fun markCompleted(playerId: String) {
        players[playerId]?.isCompleted = true
    }
    
    fun clearState(playerId: String) {
        LogInstrumentation.d("NativeVideoPlayerState", "Clearing state for: $playerId")
        // The timer is cancelled now instead of on its next tick, where LivestreamTimerTask would
        // find no state and stop it anyway.
        stopLivestreamTimer(playerId)
        players.remove(playerId)
    }
    
    fun setInFullscreen(playerId: String, inFullscreen: Boolean) {
        players[playerId]?.let { state ->
            // Remember that the player has just left fullscreen
            if (!inFullscreen && state.isInFullscreen) {
                // wasInFullscreen is set only when the player goes from true to false. It then
                // stays set until resetWasInFullscreen or the next saveState.
                state.wasInFullscreen = true
            }
            state.isInFullscreen = inFullscreen
        }
    }

    
    fun resetWasInFullscreen(playerId: String) {
        players[playerId]?.wasInFullscreen = false
    }

    
    // Subtitle track management
    fun setAvailableSubtitles(playerId: String, subtitles: List<SubtitleTrack>) {
        players[playerId]?.let { state ->
            state.availableSubtitles = subtitles
            // If subtitles are enabled and no track is selected but we have subtitles, select the first one
            if (state.subtitlesEnabled && state.currentSubtitleTrack == null && subtitles.isNotEmpty()) {
                // A track is picked automatically only when subtitles are on and none is chosen.
                // For example, with tracks [en, es], the id of en is chosen.
                state.currentSubtitleTrack = subtitles.first().id
            }
            LogInstrumentation.d("NativeVideoPlayerState", "Set available subtitles for $playerId: ${subtitles.size}")
        }
    }
    
    /**
     * A null track forces subtitles off, so calling this with (null, true) stores false. Other
     * players take the same enabled flag, keep their own track when it is on, and lose it when it
     * is off.
     */
    fun setSubtitleTrack(playerId: String, trackId: String?, enabled: Boolean) {
        // Mirror the selection across players
        val enabledResolved = enabled && trackId != null

        // First update the current player
        val otherPlayers = synchronized(players) {
            players[playerId]?.let { state ->
                state.currentSubtitleTrack = trackId
                state.subtitlesEnabled = enabledResolved
                LogInstrumentation.d("NativeVideoPlayerState", "Set subtitle track for $playerId: $trackId, enabled: ${state.subtitlesEnabled}")
            }
            // The other entries are copied while the lock is held, so the loop below works on a
            // fixed list even if the map changes.
            players.filterKeys { it != playerId }.values.toList()
        }
        
        // Then sync other players
        otherPlayers.forEach { otherState ->
            otherState.subtitlesEnabled = enabledResolved
            if (!enabledResolved) {
                otherState.currentSubtitleTrack = null
            }
        }
        
        // Save subtitle setting globally to shared preferences
        getPreferences()?.edit()?.putBoolean("global_subtitles_enabled", enabledResolved)?.apply()
    }
    
    /**
     * This works like setSubtitleTrack, but turning subtitles on needs no track. The current track
     * stays null until one is picked, for example by a later setAvailableSubtitles.
     */
    fun setSubtitlesEnabled(playerId: String, enabled: Boolean) {
        // First update the current player
        val otherPlayers = synchronized(players) {
            players[playerId]?.let { state ->
                state.subtitlesEnabled = enabled
                if (!enabled) {
                    state.currentSubtitleTrack = null
                }
                LogInstrumentation.d("NativeVideoPlayerState", "Set subtitles enabled for $playerId: $enabled")
            }
            players.filterKeys { it != playerId }.values.toList()
        }
        
        // Then sync other players
        otherPlayers.forEach { otherState ->
            otherState.subtitlesEnabled = enabled
            if (!enabled) {
                otherState.currentSubtitleTrack = null
            }
        }
        
        // Save subtitle setting globally to shared preferences
        getPreferences()?.edit()?.putBoolean("global_subtitles_enabled", enabled)?.apply()
    }
    
    fun getAvailableSubtitles(playerId: String): List<SubtitleTrack> {
        return players[playerId]?.availableSubtitles ?: emptyList()
    }
    
    fun getCurrentSubtitleTrack(playerId: String): String? {
        return players[playerId]?.currentSubtitleTrack
    }
    
    fun areSubtitlesEnabled(playerId: String): Boolean {
        // A player without an entry falls back to the persisted global choice, not to false.
        return players[playerId]?.subtitlesEnabled ?: isGlobalSubtitlesEnabled()
    }
    
    fun isGlobalSubtitlesEnabled(): Boolean {
        // This returns true when the key was never written or init has not run.
        return getPreferences()?.getBoolean("global_subtitles_enabled", true) ?: true
    }
    
    fun isSessionMuted(playerId: String): Boolean {
        // playerId is ignored, and every player shares the same flag.
        return sessionMuted
    }
    
    // Video start event tracking
    fun markVideoStartEventSent(playerId: String) {
        players[playerId]?.videoStartEventSent = true
        LogInstrumentation.d("NativeVideoPlayerState", "Video start event marked as sent for: $playerId")
    }
    
    fun markPlaybackStarted(playerId: String) {
        players[playerId]?.let { state ->
            state.hasStartedPlaying = true
        }
    }
    
    // Livestream timer management (30-second regular events)
    fun startLivestreamTimer(playerId: String, eventCallback: () -> Unit) {
        // Stopping first means a repeated start replaces the timer instead of stacking a second
        // one.
        stopLivestreamTimer(playerId)
        val timer = Timer()
        // The first tick comes 30000 ms after the start and then every 30000 ms at a fixed rate,
        // on the Timer's own thread.
        timer.scheduleAtFixedRate(LivestreamTimerTask(playerId, eventCallback), 30000, 30000)
        timers[playerId] = timer
        
        LogInstrumentation.d("NativeVideoPlayerState", "Started livestream timer for: $playerId")
    }
    
    fun stopLivestreamTimer(playerId: String) {
        // This does nothing when no timer is registered, so it can be called freely, as clearState
        // does.
        timers[playerId]?.let { timer ->
            timer.cancel()
            timers.remove(playerId)
            LogInstrumentation.d("NativeVideoPlayerState", "Stopped livestream timer for: $playerId")
        }
    }
    
    fun isFullscreenNotDirect(playerId: String): Boolean {
        val state = players[playerId] ?: return false
        // This is true only while playback has started and the start event has not yet been sent.
        // It reads no fullscreen field.
        return state.hasStartedPlaying && !state.videoStartEventSent
    }
    
    fun setDirectFullscreen(playerId: String, isDirect: Boolean) {
        players[playerId]?.isDirectFullscreen = isDirect
    }
    
    fun resetVideoState(playerId: String) {
        // Only the progress markers are cleared, so a later markVideoStartEventSent or
        // markCompleted starts fresh. The position, subtitles and fullscreen flags are untouched.
        players[playerId]?.apply {
            hasStartedPlaying = false
            videoStartEventSent = false
            isCompleted = false
        }
        LogInstrumentation.d("NativeVideoPlayerState", "Reset video state for: $playerId")
    }
}
