/*
 * Turns Media3 player callbacks into log lines and forwards a chosen subset to the rest of the
 * player. Most callbacks hand their data to the ExoPlayerAdapter through a weak reference, and do
 * nothing once that reference is cleared. Some play/pause changes become raw Play or Pause events
 * sent to the adapter's listener, cast to CorePlayer. Playback-parameter and track changes reach
 * the PlayerAdapter.Listener as auxiliary events with numeric codes. Timeline changes are reduced
 * to a list of ad cue points in milliseconds before they reach the adapter.
 */
package com.ixletor.vstb7.player.internal.exo

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Player.DISCONTINUITY_REASON_SEEK
import androidx.media3.common.Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY
import androidx.media3.common.Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
import androidx.media3.common.Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM
import androidx.media3.common.Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE
import androidx.media3.common.Player.PLAY_WHEN_READY_CHANGE_REASON_SUPPRESSED_TOO_LONG
import androidx.media3.common.Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.internal.CorePlayer
import com.ixletor.vstb7.player.internal.PlayerEvent

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Overrides only the callbacks below; every other Player.Listener callback keeps the interface's
 * default.
 */
@UnstableApi
@Suppress("MemberVisibilityCanBePrivate")
class ExoPlayerListener(private val exoPlayerAdapter: ExoPlayerAdapter,
                        exoLogger: Logger,
                        private val listener: PlayerAdapter.Listener) : Player.Listener {
    /**
     * Callbacks that delegate to the adapter go through this reference, so they are skipped when
     * get() returns null.
     */
    private val exoAdapterWeakRef: WeakReference<ExoPlayerAdapter> = WeakReference(exoPlayerAdapter)

    /**
     * Read on every onPlayWhenReadyChanged call; while false, that callback does nothing, not even
     * its first log line.
     */
    internal var supportMediaSessionPlaybackActions = true // Turn off to ignore media session playback changes

    private val exoLogger: Logger = exoLogger

    override fun onIsLoadingChanged(isLoading: Boolean) {
        exoLogger.info { "Is Loading Changed? $isLoading" }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        exoLogger.trace { "Is Playing Changed? $isPlaying" }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        exoLogger.trace { "Media Item Transitioned for reason: $reason" }
        exoAdapterWeakRef.get()?.handleMediaItemTransition(mediaItem, reason)
    }

    /**
     * Needs exoPlayerAdapter.listener to be a CorePlayer, or the cast throws ClassCastException
     * when an event is sent. Reasons for remote devices, end of media item and long suppression
     * are only logged. In the false branch any reason not listed is ignored with no log, while the
     * true branch logs unknown reasons.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        exoLogger.info { "Play When Ready was Changed? $playWhenReady, reason: $reason" }
        // Dispatch playback change events based on the event's play state
        if (supportMediaSessionPlaybackActions) {
            when (playWhenReady) {
                true -> {
                    // Dispatch specific playback change based on reason
                    when (reason) {
                        // A user request is the only play reason that sends a Play event.
                        PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> {
                            exoLogger.trace { "playback started because of user request" }
                            (exoPlayerAdapter.listener as CorePlayer).send(PlayerEvent.RawPlayerEvent.Play)
                        }
                        PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> {
                            exoLogger.trace { "playback started on remote device" }
                        }
                        PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> {
                            exoLogger.trace { "end of playback" }
                        }
                        else -> exoLogger.info { "Play When Ready was changed, reason: $reason" }
                    }
                }

                false -> {
                    // Dispatch specific playback change based on reason
                    when (reason) {
                        // Audio focus loss, a user request and audio becoming noisy all send the
                        // same Pause event, so the receiver cannot tell these reasons apart.
                        PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> {
                            exoLogger.error { "Playback paused because audio focus is lost" }
                            (exoPlayerAdapter.listener as CorePlayer).send(PlayerEvent.RawPlayerEvent.Pause)
                        }
                        PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> {
                            exoLogger.trace { "playback paused because of user request" }
                            (exoPlayerAdapter.listener as CorePlayer).send(PlayerEvent.RawPlayerEvent.Pause)
                        }
                        PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> {
                            exoLogger.trace { "end of playback" }
                        }
                        PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> {
                            exoLogger.error { "Playback paused because of audio becoming too noisy" }
                            (exoPlayerAdapter.listener as CorePlayer).send(PlayerEvent.RawPlayerEvent.Pause)
                        }
                        PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> {
                            exoLogger.trace { "playback paused on remote device" }
                        }
                        PLAY_WHEN_READY_CHANGE_REASON_SUPPRESSED_TOO_LONG -> {
                            exoLogger.trace { "Playback has been paused because playback has been suppressed too long" }
                        }
                    }
                }
            }
        }
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        exoLogger.trace { "Playback Parameters were Changed: $playbackParameters" }
        // Speed and pitch travel together as a Pair under code 210, with the speed first.
        listener.onAuxiliaryEvent(210, Pair(playbackParameters.speed, playbackParameters.pitch))
    }

    /**
     * The raw Media3 state integer is passed on unchanged; the adapter interprets it.
     */
    override fun onPlaybackStateChanged(state: Int) {
        exoLogger.info { "Playback State was Changed to State: $state" }
        exoAdapterWeakRef.get()?.handleExoPlaybackStateChanged(state)
    }

    override fun onPlaybackSuppressionReasonChanged(reason: Int) {
        exoLogger.trace { "Playback Suppression Reason was Changed: reason $reason" }
        exoAdapterWeakRef.get()?.handleSuppressionReasonChanged(reason)
    }

    override fun onPlayerError(error: PlaybackException) {
        exoLogger.warn { "Player Error : $error" }
        exoAdapterWeakRef.get()?.handleExoPlayerError(error)
    }

    /**
     * A seek is the only discontinuity reason that reaches the adapter; auto-transitions and the
     * other reasons are only logged.
     */
    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
        exoLogger.trace { "Position Discontinuity: oldPosition $oldPosition newPosition $newPosition reason $reason" }
        when (reason) {
            DISCONTINUITY_REASON_SEEK -> {
                // A seek has occurred
                exoAdapterWeakRef.get()?.handleSeekProcessed()
            }
        }
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        exoLogger.trace { "Repeat Mode was Changed" }
    }

    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {
        exoLogger.trace { "Seek Back Increment was Changed: $seekBackIncrementMs" }
    }

    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {
        exoLogger.trace { "Seek Forward Increment was Changed: $seekForwardIncrementMs" }
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        exoLogger.trace { "Shuffle Mode Enabled was Changed" }
    }

    /**
     * Rebuilds the cue list from scratch on each timeline change, so the adapter always gets the
     * full set and not a delta.
     */
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        exoLogger.trace { "Timeline was Changed for reason: $reason" }
        //timeline -> parse periods and see cue point
        val cuePoints: MutableList<Long> = ArrayList()
        // Visiting periods and then their ad groups in index order keeps the cue points in
        // timeline order. An empty timeline still sends an empty list.
        for (i in 0 until timeline.periodCount) {
            // Passing a new Period on each pass gives every iteration its own holder object.
            val period = timeline.getPeriod(i, Timeline.Period())
            for (j in 0 until period.adGroupCount) {
                val monoTimeInTimeline = period.getAdGroupTimeUs(j)
                // Despite its name this value is in milliseconds, e.g. 30,000,000 µs becomes
                // 30,000 ms.
                val monoTimeInSeconds = TimeUnit.MICROSECONDS.toMillis(monoTimeInTimeline)
                // A negative ad group time, such as the end-of-source marker Media3 uses for
                // post-rolls, is stored as -1 instead of a large negative millisecond value.
                if(monoTimeInSeconds < 0) {
                    cuePoints.add(-1)
                } else {
                    cuePoints.add(monoTimeInSeconds)
                }
            }
        }

        exoAdapterWeakRef.get()?.handleCuePoints(cuePoints)
    }

    override fun onTracksChanged(tracks: Tracks) {
        exoLogger.trace { "Tracks were Changed" }
        // An empty Tracks object is dropped. Otherwise code 201 goes to the listener before the
        // adapter's onTracksChanged runs.
        if(!tracks.isEmpty) {
            listener.onAuxiliaryEvent(201)
            exoAdapterWeakRef.get()?.onTracksChanged()
        }
    }

}
