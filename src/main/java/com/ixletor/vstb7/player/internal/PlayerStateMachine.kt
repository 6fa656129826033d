/*
 * Defines the player's transition logic as a layered state machine. playerStateMachine builds a
 * StateMachine over PlayerState with three sub-machines, for playback, buffering and seeking, each
 * tied to a parent PlayerState and driven by its own handler lambda. Each handler receives the
 * shared PlayerContext, its sub-machine's current state and an event. It returns a TransitionInfo
 * that names the next state and may carry a block, or null when the event does not apply. The
 * handlers act through context.playerAdapter and keep memory across events in the context flags
 * isPlaybackPauseRequired and isStreamEnded, so a pause asked for during loading, or the end of
 * the stream, takes effect on a later event.
 */
package com.ixletor.vstb7.player.internal

import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.audio.browser.internal.AudioContentMediaControllerAdapter
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.util.StateMachine
import com.ixletor.vstb7.util.TransitionInfo

/**
 * Builds the machine on the given context, which every handler receives, so a flag written by one
 * transition is seen by the next. The playback sub-machine accepts any PlayerEvent, while the
 * buffering and seeking sub-machines are typed to PlayerEvent.PlaybackEvent only.
 */
@UnstableApi
internal fun playerStateMachine(context: PlayerContext): StateMachine<PlayerContext, PlayerState, PlayerEvent> {
    return StateMachine.create(
        context = context,
        stateType = PlayerState::class,
        eventType = PlayerEvent::class,
        allStates = PlayerState.values()
    ) {
        subMachine(
            allStates = PlaybackState.values(),
            stateType = PlaybackState::class,
            eventType = PlayerEvent::class,
            parentState = PlayerState.PLAYBACK,
        ) {
            // Playback begins in IDLE, and only IDLE's Load and Play branches call
            // playerAdapter.load().
            initial(PlaybackState.IDLE)
            transitionHandler(playbackTransitionHandler)
        }

        // Neither the buffering nor the seeking handler reads or changes PlaybackState; each flips
        // only its own INACTIVE/ACTIVE pair.
        subMachine(
            allStates = BufferingState.values(),
            stateType = BufferingState::class,
            eventType = PlayerEvent.PlaybackEvent::class,
            parentState = PlayerState.BUFFERING,
        ) {
            initial(BufferingState.INACTIVE)
            transitionHandler(bufferingTransitionHandler)
        }

        subMachine(
            allStates = SeekingState.values(),
            stateType = SeekingState::class,
            eventType = PlayerEvent.PlaybackEvent::class,
            parentState = PlayerState.SEEKING,
        ) {
            initial(SeekingState.INACTIVE)
            transitionHandler(seekingTransitionHandler)
        }
    }
}

/**
 * The outer when selects the current PlaybackState and the inner when selects the event. Each
 * match builds a TransitionInfo whose target is a new state, or the unchanged state for events
 * that only send a command to the adapter. Any event not listed for a state yields null. Inside
 * with(context), bare names such as playerAdapter and listeners resolve to members of the context.
 */
@UnstableApi
private val playbackTransitionHandler:
        (PlayerContext, PlaybackState, PlayerEvent) -> TransitionInfo<PlaybackState>? =
    { context, state, event ->
        val logger = context.logger

        with(context) // available direct access to context
        {
            logger.trace { "State = $state, Event = $event" }

            when (state) {
                // From IDLE, Load and Play both go to LOADING and clear any pending pause, while
                // Seek only records a start position for the next load.
                PlaybackState.IDLE -> {
                    when (event) {
                        PlayerEvent.UserEvent.Load -> TransitionInfo(PlaybackState.LOADING) {
                            // Clearing the flag keeps a pause asked for during an earlier load
                            // from pausing this load in transitionToPausedOrStartedState.
                            context.isPlaybackPauseRequired = false
                            playerAdapter.load()
                        }

                        PlayerEvent.UserEvent.Play -> TransitionInfo(PlaybackState.LOADING) {
                            context.isPlaybackPauseRequired = false
                            // autoPlayOnLoad is set before load() is called. LOADING's
                            // PlaybackReady branch later reads this same property to decide
                            // whether to call play().
                            playerAdapter.playbackProperties =
                                playerAdapter.playbackProperties.copy(
                                    autoPlayOnLoad = true
                                )
                            playerAdapter.load()
                        }

                        PlayerEvent.UserEvent.Stop -> TransitionInfo(PlaybackState.STOPPING) {
                            logger.trace { "Stopping Playback" }
                            playerAdapter.stop()
                        }

                        is PlayerEvent.UserEvent.Seek -> TransitionInfo(state) {
                            // Nothing is loaded yet, so the position is stored in a copied
                            // properties object instead of being sent to the player. For example,
                            // a Seek with seekPosMillis 30000 keeps IDLE and sets
                            // initialStartTimeMs to 30000.
                            playerAdapter.playbackProperties =
                                playerAdapter.playbackProperties.copy(
                                    initialStartTimeMs = event.seekPosMillis // update seekPosition
                                )
                        }

                        is PlayerEvent.PlaybackEvent.PlaybackReady -> TransitionInfo(PlaybackState.LOADED) {
                            logger.trace { "Playback Ready" }
                            // Unlike the LOADING branch, a ready signal that arrives in IDLE calls
                            // play() without checking autoPlayOnLoad.
                            playerAdapter.play()
                        }

                        else -> null
                    }
                }

                // The player is not ready yet, so Play, Pause and Seek only adjust stored
                // properties or flags and keep LOADING. PlaybackReady moves on to LOADED.
                PlaybackState.LOADING -> {
                    when (event) {
                        is PlayerEvent.UserEvent.Seek -> TransitionInfo(state) {
                            playerAdapter.playbackProperties =
                                playerAdapter.playbackProperties.copy(
                                    initialStartTimeMs = event.seekPosMillis // update seekPosition
                                )
                        }

                        PlayerEvent.UserEvent.Stop -> TransitionInfo(PlaybackState.STOPPING) {
                            logger.trace { "Stopping Playback" }
                            playerAdapter.stop()
                        }

                        is PlayerEvent.UserEvent.Abort -> TransitionInfo(PlaybackState.STOPPING) {
                            logger.trace { "Aborting Playback with ${event.error}" }
                            playerAdapter.stop()
                            // Abort and PlaybackError share these steps: stop the adapter, then
                            // call onError on each listener whose get() is non-null. Entries that
                            // yield null are skipped.
                            listeners.forEach {
                                it.get()?.onError(event.error)
                            }
                        }

                        // An idle report while loading is treated as an outside stop: dispose() is
                        // called instead of stop(), and the state goes to STOPPING. A later
                        // PlaybackIdle or PlayerDisposed then completes the return to IDLE.
                        PlayerEvent.PlaybackEvent.PlaybackIdle -> TransitionInfo(PlaybackState.STOPPING) {
                            logger.trace { "Playback Stopped Externally" }
                            playerAdapter.dispose()
                        }

                        // Play during loading does not call load() again. It only sets
                        // autoPlayOnLoad, so the PlaybackReady branch below starts playback.
                        PlayerEvent.UserEvent.Play -> TransitionInfo(state) {
                            context.isPlaybackPauseRequired = false
                            playerAdapter.playbackProperties =
                                playerAdapter.playbackProperties.copy(
                                    autoPlayOnLoad = true
                                )
                        }

                        PlayerEvent.PlaybackEvent.PlaybackReady -> TransitionInfo(PlaybackState.LOADED) {
                            logger.trace { "Playback Ready with auto play on load: ${playerAdapter.playbackProperties.autoPlayOnLoad}"}
                            // When autoPlayOnLoad is false, nothing starts here, and the state
                            // rests in LOADED until a Play event arrives.
                            if (playerAdapter.playbackProperties.autoPlayOnLoad)
                                playerAdapter.play()
                        }

                        PlayerEvent.UserEvent.Pause -> TransitionInfo(state) {
                            logger.trace { "Received signal to pause playback while still in LOADING state" }
                            // The flag is read only in transitionToPausedOrStartedState, when
                            // LOADED later receives PlaybackRenderStart or RawPlayerEvent.Play.
                            // For example, Pause in LOADING, then PlaybackReady with
                            // autoPlayOnLoad true calls play(). The render start that follows
                            // pauses the adapter and lands in PAUSED.
                            context.isPlaybackPauseRequired = true
                        }

                        is PlayerEvent.PlaybackEvent.PlaybackError -> TransitionInfo(PlaybackState.STOPPING) {
                            logger.trace { "Error ${event.error}" }
                            playerAdapter.stop()

                            listeners.forEach {
                                it.get()?.onError(event.error)
                            }
                        }

                        else -> null
                    }
                }

                // A user Play never moves LOADED to STARTED directly. It calls play() and then
                // waits for PlaybackRenderStart or RawPlayerEvent.Play to choose STARTED or
                // PAUSED.
                PlaybackState.LOADED -> {
                    when (event) {
                        PlayerEvent.UserEvent.Play -> TransitionInfo(state) {
                            // isStreamEnded is set by STARTED's PlaybackEnded branch. With repeat
                            // enabled, the flag is cleared and the adapter seeks to 0 before
                            // play(), so a Play after the end restarts the stream. With repeat
                            // disabled, the flag stays set and play() is called with no seek.
                            if (playerAdapter.repeatPlaybackOnStreamEnd && isStreamEnded) {
                                isStreamEnded = false
                                playerAdapter.seek(0)
                            }

                            playerAdapter.play()
                        }
                        PlayerEvent.UserEvent.Stop -> TransitionInfo(PlaybackState.STOPPING) {
                            logger.trace { "Stopping Playback" }
                            playerAdapter.stop()
                        }

                        is PlayerEvent.UserEvent.Seek -> TransitionInfo(state) {
                            logger.trace { "Seeking" }
                            // Seeks in LOADED, STARTED and PAUSED go straight to the adapter with
                            // the event's position and preference and keep the current state. Any
                            // SeekingState change comes from PlaybackSeekStart and PlaybackSeekEnd
                            // in the seeking sub-machine.
                            playerAdapter.seek(
                                seekPositionMs = event.seekPosMillis,
                                seekPreference = event.seekPreference
                            )
                        }

                        is PlayerEvent.UserEvent.SeekToLiveEdge -> TransitionInfo(state) {
                            logger.trace { "Seeking To Default Live Position" }
                            // SeekToLiveEdge, SeekForward and SeekBack pass no amount, so the
                            // target position is decided by the adapter.
                            playerAdapter.seekToLiveEdge()
                        }

                        is PlayerEvent.UserEvent.SeekForward -> TransitionInfo(state) {
                            logger.trace { "Seeking Forward" }
                            playerAdapter.seekForward()
                        }

                        is PlayerEvent.UserEvent.SeekBack -> TransitionInfo(state) {
                            logger.trace { "Seeking Back" }
                            playerAdapter.seekBack()
                        }

                        is PlayerEvent.UserEvent.Abort -> TransitionInfo(PlaybackState.STOPPING) {
                            logger.trace { "Aborting Playback with ${event.error}" }
                            playerAdapter.stop()
                            listeners.forEach {
                                it.get()?.onError(event.error)
                            }
                        }

                        // The helper runs its check and any pause() while the handler is being
                        // evaluated, not inside a TransitionInfo block, and it consumes the pause
                        // flag in the same step.
                        PlayerEvent.PlaybackEvent.PlaybackRenderStart -> transitionToPausedOrStartedState(context, logger)
                        is PlayerEvent.PlaybackEvent.PlaybackError -> TransitionInfo(PlaybackState.STOPPING) {
                            logger.trace { "Playback Error ${event.error}" }
                            playerAdapter.stop()

                            listeners.forEach {
                                it.get()?.onError(event.error)
                            }
                        }

                        PlayerEvent.PlaybackEvent.PlaybackIdle -> TransitionInfo(PlaybackState.STOPPING) {
                            logger.trace { "Playback Stopped Externally" }
                            playerAdapter.dispose()
                        }

                        // An outside play report in LOADED also goes through the helper, so a
                        // pending pause request still takes priority over it.
                        PlayerEvent.RawPlayerEvent.Play -> transitionToPausedOrStartedState(context, logger)
                        PlayerEvent.RawPlayerEvent.Pause -> TransitionInfo(PlaybackState.PAUSED) {
                            logger.trace { "Playback Paused Externally" }

                            // setPlaybackPaused exists only on ExoPlayerAdapter, so with any other
                            // adapter this branch changes state without calling the adapter.
                            if ( playerAdapter is ExoPlayerAdapter) {
                                ( playerAdapter as ExoPlayerAdapter).setPlaybackPaused(true)
                            }
                        }

                        else -> null
                    }
                }

                // STARTED is the only state that reacts to RawPlayerEvent.Stop. It is also the
                // only state whose PlaybackEnded branch records the stream end and calls
                // onStreamEnded.
                PlaybackState.STARTED -> {
                    when (event) {
                        PlayerEvent.UserEvent.Pause -> TransitionInfo(PlaybackState.PAUSED) {
                            // A user Pause calls pause() on the adapter. The outside pause in the
                            // next branch never calls pause() and only updates the Exo adapter's
                            // paused flag.
                            playerAdapter.pause()
                        }

                        PlayerEvent.RawPlayerEvent.Pause -> TransitionInfo(PlaybackState.PAUSED) {
                            logger.trace { "Playback Paused Externally" }

                            if ( playerAdapter is ExoPlayerAdapter) {
                                ( playerAdapter as ExoPlayerAdapter).setPlaybackPaused(true)
                            }
                        }

                        is PlayerEvent.UserEvent.Seek -> TransitionInfo(state) {
                            logger.trace { "Seeking" }

                            playerAdapter.seek(
                                seekPositionMs = event.seekPosMillis,
                                seekPreference = event.seekPreference
                            )
                        }

                        PlayerEvent.UserEvent.SeekToLiveEdge -> TransitionInfo(state) {
                            logger.trace { "Seek To Default Live Position" }
                            playerAdapter.seekToLiveEdge()
                        }

                        is PlayerEvent.UserEvent.SeekForward -> TransitionInfo(state) {
                            logger.trace { "Seeking Forward" }
                            playerAdapter.seekForward()
                        }

                        is PlayerEvent.UserEvent.SeekBack -> TransitionInfo(state) {
                            logger.trace { "Seeking Back" }
                            playerAdapter.seekBack()
                        }

                        PlayerEvent.UserEvent.Stop -> TransitionInfo(PlaybackState.STOPPING) {
                            logger.trace { "Stopping Playback" }
                            playerAdapter.stop()
                        }

                        is PlayerEvent.UserEvent.Abort -> TransitionInfo(PlaybackState.STOPPING) {
                            logger.trace { "Aborting Playback with ${event.error}" }
                            playerAdapter.stop()
                            listeners.forEach {
                                it.get()?.onError(event.error)
                            }
                        }

                        PlayerEvent.PlaybackEvent.PlaybackEnded -> TransitionInfo(PlaybackState.LOADED) {
                            logger.trace { "Ending Playback - End of Source" }

                            // Returning to LOADED with isStreamEnded true is what lets LOADED's
                            // Play branch rewind to 0 when repeat is enabled.
                            context.isStreamEnded = true
                            listeners.forEach {
                                it.get()?.onStreamEnded()
                            }

                            // call to play will return the player to playing state if repeat is enabled
                        }

                        PlayerEvent.PlaybackEvent.PlaybackIdle -> TransitionInfo(PlaybackState.STOPPING) {
                            logger.trace { "Playback Stopped Externally" }
                            playerAdapter.dispose()
                        }

                        is PlayerEvent.PlaybackEvent.PlaybackError -> TransitionInfo(PlaybackState.STOPPING) {
                            logger.trace { "Playback Error ${event.error}" }
                            playerAdapter.stop()

                            listeners.forEach {
                                it.get()?.onError(event.error)
                            }
                        }

                        is PlayerEvent.RawPlayerEvent.Stop -> TransitionInfo(PlaybackState.STOPPING) {
                            logger.trace { "Playback Stopped Externally" }
                            // An outside stop still calls stop() on the adapter, while
                            // PlaybackIdle calls dispose() instead.
                            playerAdapter.stop()
                        }

                        else -> null
                    }
                }

                // PAUSED returns to STARTED on either kind of Play. The user event calls play(),
                // while the raw event only clears the Exo adapter's paused flag.
                PlaybackState.PAUSED -> {
                    when (event) {
                        PlayerEvent.UserEvent.Play -> TransitionInfo(PlaybackState.STARTED) {
                            playerAdapter.play()
                        }

                        PlayerEvent.RawPlayerEvent.Play -> TransitionInfo(PlaybackState.STARTED) {
                            logger.trace { "Playback Started Externally" }

                            if ( playerAdapter is ExoPlayerAdapter) {
                                ( playerAdapter as ExoPlayerAdapter).setPlaybackPaused(false)
                            }
                        }

                        is PlayerEvent.UserEvent.Seek -> TransitionInfo(state) {
                            logger.trace { "Seeking" }

                            playerAdapter.seek(
                                seekPositionMs = event.seekPosMillis,
                                seekPreference = event.seekPreference
                            )
                        }

                        is PlayerEvent.UserEvent.SeekToLiveEdge -> TransitionInfo(state) {
                            logger.trace { "Seeking To Default Live Position" }
                            playerAdapter.seekToLiveEdge()
                        }

                        is PlayerEvent.UserEvent.SeekForward -> TransitionInfo(state) {
                            logger.trace { "Seeking Forward" }
                            playerAdapter.seekForward()
                        }

                        is PlayerEvent.UserEvent.SeekBack -> TransitionInfo(state) {
                            logger.trace { "Seeking Back" }
                            playerAdapter.seekBack()
                        }

                        PlayerEvent.UserEvent.Stop -> TransitionInfo(PlaybackState.STOPPING) {
                            logger.trace { "Playback Stopping" }
                            playerAdapter.stop()
                        }

                        PlayerEvent.PlaybackEvent.PlaybackIdle -> TransitionInfo(PlaybackState.STOPPING) {
                            logger.trace { "Playback Stopped Externally" }
                            playerAdapter.dispose()
                        }

                        is PlayerEvent.UserEvent.Abort -> TransitionInfo(PlaybackState.STOPPING) {
                            logger.trace { "Aborting Playback with ${event.error}" }
                            playerAdapter.stop()
                            listeners.forEach {
                                it.get()?.onError(event.error)
                            }
                        }

                        // Reaching the end while paused goes to LOADED, but this branch neither
                        // sets isStreamEnded nor calls onStreamEnded, so it does not by itself arm
                        // the rewind in LOADED's Play.
                        PlayerEvent.PlaybackEvent.PlaybackEnded -> TransitionInfo(PlaybackState.LOADED) {
                            logger.trace { "Playback Ending - End of Source" }
                        }

                        is PlayerEvent.PlaybackEvent.PlaybackError -> TransitionInfo(PlaybackState.STOPPING) {
                            logger.trace { "Playback Error ${event.error}" }
                            playerAdapter.stop()

                            listeners.forEach {
                                it.get()?.onError(event.error)
                            }
                        }

                        is PlayerEvent.PlaybackEvent.PlaybackReady ->
                            // An audio controller adapter is started manually once it is ready
                            if (playerAdapter is AudioContentMediaControllerAdapter) {
                                // Only an AudioContentMediaControllerAdapter moves to LOADED and
                                // is started here. For any other adapter, TransitionInfo(state)
                                // keeps PAUSED and carries no block.
                                TransitionInfo(PlaybackState.LOADED) {
                                    logger.trace { "Playback Ready" }
                                    (playerAdapter as AudioContentMediaControllerAdapter).play()
                                }
                            } else {
                                TransitionInfo(state)
                            }
                        else -> null
                    }
                }

                // STOPPING waits for the adapter's report. PlaybackIdle, PlaybackError and
                // PlayerDisposed land in IDLE, and PlaybackEnded goes to LOADED. A raw Play or
                // Pause pulls the machine back to STARTED or PAUSED without calling stop() again.
                PlaybackState.STOPPING -> {
                    when (event) {
                        PlayerEvent.PlaybackEvent.PlaybackEnded -> TransitionInfo(PlaybackState.LOADED) {
                            logger.trace { "Playback Ending - End of Source" }
                        }

                        PlayerEvent.PlaybackEvent.PlaybackIdle -> TransitionInfo(PlaybackState.IDLE) {
                            logger.trace { "Playback Stopped" }
                            // Only this branch and the error and disposed branches return to IDLE,
                            // where Load or Play can begin a new load.
                            playerAdapter.dispose()
                        }

                        is PlayerEvent.PlaybackEvent.PlaybackError -> TransitionInfo(PlaybackState.IDLE) {
                            logger.trace { "Playback Error ${event.error}" }
                            // An error while stopping notifies listeners like the other error
                            // branches, but calls dispose() where they call stop().
                            playerAdapter.dispose()
                            listeners.forEach {
                                it.get()?.onError(event.error)
                            }
                        }

                        PlayerEvent.RawPlayerEvent.Play -> TransitionInfo(PlaybackState.STARTED) {
                            logger.trace { "Playback Started Externally" }

                            if ( playerAdapter is ExoPlayerAdapter) {
                                ( playerAdapter as ExoPlayerAdapter).setPlaybackPaused(false)
                            }
                        }

                        PlayerEvent.RawPlayerEvent.Pause -> TransitionInfo(PlaybackState.PAUSED) {
                            logger.trace { "Playback Paused Externally" }

                            if ( playerAdapter is ExoPlayerAdapter) {
                                ( playerAdapter as ExoPlayerAdapter).setPlaybackPaused(true)
                            }
                        }

                        PlayerEvent.PlaybackEvent.PlayerDisposed -> TransitionInfo(PlaybackState.IDLE) {
                            logger.trace { "Playback Disposed" }
                        }

                        else -> null
                    }
                }
            }
        }
    }

/**
 * Tracks buffering as a two-state toggle: PlaybackBufferingStart moves INACTIVE to ACTIVE, and
 * PlaybackBufferingEnd moves it back. A repeated start while ACTIVE, an end while INACTIVE, and
 * every other PlaybackEvent all yield null. Its blocks only log and touch neither the adapter nor
 * the context flags.
 */
private val bufferingTransitionHandler:
        (PlayerContext, BufferingState, PlayerEvent.PlaybackEvent) -> TransitionInfo<BufferingState>? =
    { context, state, event ->
        val logger = context.logger

        with(context) // available direct access to context
        {
            logger.trace { "Buffering transition handler" }
            logger.trace { "State: $state" }
            logger.trace { "Event: $event" }

            when (state) {
                BufferingState.INACTIVE -> {
                    when (event) {
                        PlayerEvent.PlaybackEvent.PlaybackBufferingStart -> TransitionInfo(BufferingState.ACTIVE) {
                            logger.trace { "Started Buffering" }
                        }

                        else -> null
                    }
                }

                BufferingState.ACTIVE -> {
                    when (event) {
                        PlayerEvent.PlaybackEvent.PlaybackBufferingEnd -> TransitionInfo(BufferingState.INACTIVE) {
                            logger.trace { "Stopped Buffering" }
                        }

                        else -> null
                    }
                }
            }
        }
    }

/**
 * Mirrors the buffering handler for seeks: PlaybackSeekStart moves INACTIVE to ACTIVE, and
 * PlaybackSeekEnd moves it back. Duplicate or out-of-order seek events and all other
 * PlaybackEvents yield null, and no block does more than log.
 */
private val seekingTransitionHandler:
        (PlayerContext, SeekingState, PlayerEvent.PlaybackEvent) -> TransitionInfo<SeekingState>? =
    { context, state, event ->
        val logger = context.logger
        logger.trace { "Seek transition handler" }
        logger.trace { "State: $state" }
        logger.trace { "Event: $event" }
        with(context) // available direct access to context
        {
            when (state) {
                SeekingState.INACTIVE -> {
                    when (event) {
                        PlayerEvent.PlaybackEvent.PlaybackSeekStart -> TransitionInfo(SeekingState.ACTIVE) {
                            logger.trace { "Started Seeking" }
                        }

                        else -> null
                    }
                }

                SeekingState.ACTIVE -> {
                    when (event) {
                        PlayerEvent.PlaybackEvent.PlaybackSeekEnd -> TransitionInfo(SeekingState.INACTIVE) {
                            logger.trace { "Stopped Seeking" }
                        }

                        else -> null
                    }
                }
            }
        }
    }

/**
 * Chooses the state that follows a render start or an outside play report in LOADED. If a Pause
 * arrived during LOADING, it pauses the adapter, clears isPlaybackPauseRequired so the request
 * applies only once, and returns PAUSED; otherwise it returns STARTED. Neither result carries a
 * block, so pause() and the flag reset happen as soon as the handler is evaluated. For example,
 * with the flag true the first call pauses and yields PAUSED, and the flag is now false.
 */
private fun transitionToPausedOrStartedState(
    context: PlayerContext,
    corePlayerLogger: Logger
): TransitionInfo<PlaybackState> {
    with(context) {
        return if (isPlaybackPauseRequired) {
            corePlayerLogger.trace { "Pausing the playback since we received a signal to pause while on LOADING state" }
            playerAdapter.pause()
            isPlaybackPauseRequired = false
            TransitionInfo(PlaybackState.PAUSED)
        } else {
            corePlayerLogger.trace { "Playback started" }
            TransitionInfo(PlaybackState.STARTED)
        }
    }

}
