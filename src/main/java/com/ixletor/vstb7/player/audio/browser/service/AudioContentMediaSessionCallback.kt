/*
 * Controls which playback buttons the system media notification offers for an audio media library
 * session. onConnect records the session and grants notification, automotive and Auto companion
 * controllers two extra custom session commands. Through those commands a client sends a
 * PlayerNotificationProperties parcel, which is stored, and later a live-or-not flag, which
 * rebuilds the notification controller's player commands from the stored flags.
 * updatePlayerMediaCommands can also be called directly with ad-playback state, which either
 * strips playback commands or restores the non-live set. Nothing changes until a session has
 * connected and properties have arrived.
 */
package com.ixletor.vstb7.player.audio.browser.service

import android.os.Bundle
import androidx.media3.common.Player
import androidx.media3.common.Player.COMMAND_PLAY_PAUSE
import androidx.media3.common.Player.COMMAND_PREPARE
import androidx.media3.common.Player.COMMAND_SEEK_BACK
import androidx.media3.common.Player.COMMAND_SEEK_FORWARD
import androidx.media3.common.Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM
import androidx.media3.common.Player.COMMAND_SEEK_TO_DEFAULT_POSITION
import androidx.media3.common.Player.COMMAND_SEEK_TO_MEDIA_ITEM
import androidx.media3.common.Player.COMMAND_SEEK_TO_NEXT
import androidx.media3.common.Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM
import androidx.media3.common.Player.COMMAND_SEEK_TO_PREVIOUS
import androidx.media3.common.Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM
import androidx.media3.common.Player.COMMAND_SET_REPEAT_MODE
import androidx.media3.common.Player.COMMAND_SET_SHUFFLE_MODE
import androidx.media3.common.Player.COMMAND_SET_SPEED_AND_PITCH
import androidx.media3.common.Player.COMMAND_STOP
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionCommands
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.audio.browser.notification.PlayerNotificationProperties

@UnstableApi
open class AudioContentMediaSessionCallback (val logger: Logger = audioMediaLibraryServiceLogger) : MediaLibraryService.MediaLibrarySession.Callback {

    /**
     * Set on every onConnect, so it holds the most recently connecting session; the internal
     * updater checks isInitialized, while the private helpers assume it is already set.
     */
    private lateinit var activeSession  : MediaSession

    /**
     * Stays null until a PLAYER_NOTIFICATION_PROPERTIES_ACTION command carries a parcel, and while
     * null the live or on-demand update does nothing; a later parcel replaces it, a missing one
     * keeps the old value.
     */
    private var playerNotificationProperties : PlayerNotificationProperties? = null

    /**
     * Default session and library commands plus the two custom actions handled below; granted to
     * notification and car controllers on connect and passed unchanged on every later
     * setAvailableCommands.
     */
    private val mediaNotificationSessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS
        .buildUpon()
        .add(SessionCommand("PLAYER_NOTIFICATION_PROPERTIES_ACTION", Bundle.EMPTY))
        .add(SessionCommand("PLAYER_MEDIA_CONTENT_TYPE_ACTION", Bundle.EMPTY))
        .build()

    /**
     * Fifteen commands removed during ads; any command outside this list, which addAllCommands
     * also adds, stays available.
     */
    private val allPlayerCommands = listOf(
        COMMAND_PREPARE,
        COMMAND_PLAY_PAUSE,
        COMMAND_STOP,
        COMMAND_SEEK_TO_DEFAULT_POSITION,
        COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
        COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
        COMMAND_SEEK_TO_PREVIOUS,
        COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
        COMMAND_SEEK_TO_NEXT,
        COMMAND_SEEK_TO_MEDIA_ITEM,
        COMMAND_SEEK_BACK,
        COMMAND_SEEK_FORWARD,
        COMMAND_SET_SPEED_AND_PITCH,
        COMMAND_SET_SHUFFLE_MODE,
        COMMAND_SET_REPEAT_MODE
    )

    /**
     * Starts from the full command set and removes what the stored properties turn off; live
     * streams check only the two live flags, so seek and skip commands stay for them.
     */
    private fun updatePlayerMediaCommands(controller: MediaSession.ControllerInfo, isLiveStream: Boolean = false) {
        playerNotificationProperties?.let {
            val newCommands = Player.Commands
                .Builder()
                .addAllCommands()
                .apply {
                    if (isLiveStream) {
                        if(!it.showPlayPauseActionsForLive) {
                            remove(COMMAND_PLAY_PAUSE)
                        }
                        if(!it.showStopActionForLive) {
                            remove(COMMAND_STOP)
                        }
                    } else {
                        // COMMAND_SEEK_BACK survives only when showRewindAction and
                        // showRewindActionInCompactView are both true; for example true and false
                        // removes it.
                        if(!it.showRewindAction) {
                            remove(COMMAND_SEEK_BACK)
                        } else if (!it.showRewindActionInCompactView) {
                            remove(COMMAND_SEEK_BACK)
                        }

                        // Same rule for COMMAND_SEEK_FORWARD with the fast-forward pair of flags.
                        if(!it.showFastForwardAction) {
                            remove(COMMAND_SEEK_FORWARD)
                        } else if (!it.showFastForwardActionInCompactView) {
                            remove(COMMAND_SEEK_FORWARD)
                        }

                        if(!it.showPreviousAction){
                            remove(COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                        }
                        if(!it.showNextAction){
                            remove(COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                        }
                        if(!it.showPlayPauseActions){
                            remove(COMMAND_PLAY_PAUSE)
                        }
                        if(!it.showStopAction){
                            remove(COMMAND_STOP)
                        }
                    }
                }.build()
            // Applies to the given controller only; the session commands are sent again so the
            // custom actions stay available.
            activeSession.setAvailableCommands(
                controller,
                mediaNotificationSessionCommands,
                newCommands
            )
        }
    }

    // Strips every playback command from the controller while an ad is playing.
    private fun updatePlayerMediaCommandsForAdsContext(controller: MediaSession.ControllerInfo) {
        val newCommands = Player.Commands
            .Builder()
            .addAllCommands().apply {
                allPlayerCommands.forEach {
                    remove(it)
                }
            }.build()
        activeSession.setAvailableCommands(
            controller,
            mediaNotificationSessionCommands,
            newCommands
        )
    }

    override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
        logger.trace {"Media Controller for package ${controller.packageName} is connecting."}
        activeSession = session
        // Only these controller kinds get the custom actions; any other controller is accepted
        // with the default commands and so lacks them.
        if(session.isMediaNotificationController(controller) || session.isAutomotiveController(controller) || session.isAutoCompanionController(controller)){
            logger.trace {"Setting Media Notification Session Commands"}
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session).setAvailableSessionCommands(mediaNotificationSessionCommands).build()
        }
        return MediaSession.ConnectionResult.AcceptedResultBuilder(session).build()
    }

    override fun onCustomCommand(session: MediaSession, controller: MediaSession.ControllerInfo, customCommand: SessionCommand, args: Bundle): ListenableFuture<SessionResult> {
        // Every action, including unknown ones, is answered with RESULT_SUCCESS; unknown actions
        // change nothing.
        when(customCommand.customAction){
            "PLAYER_NOTIFICATION_PROPERTIES_ACTION" -> {
                // API 33 and up uses the typed getParcelable overload, older versions the untyped
                // one; the extra's key equals the action name.
                val propsToUse : PlayerNotificationProperties? = if(Util.SDK_INT >= 33) {
                    args.getParcelable("PLAYER_NOTIFICATION_PROPERTIES_ACTION", PlayerNotificationProperties::class.java)
                } else {
                    args.getParcelable("PLAYER_NOTIFICATION_PROPERTIES_ACTION")
                }
                propsToUse?.let {
                    logger.trace {"Player Network Notification Properties changed: $it"}
                    playerNotificationProperties = it
                }
            }
            "PLAYER_MEDIA_CONTENT_TYPE_ACTION" -> {
                // getBoolean yields false when the key is absent, so a missing flag is treated as
                // on-demand content.
                val isLiveOrDvr = args.getBoolean("PLAYER_MEDIA_CONTENT_TYPE_ACTION")
                updatePlayerMediaCommands(isLiveOrDvr)
            }
        }
        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }

    override fun onPostConnect(session: MediaSession, controller: MediaSession.ControllerInfo) {
        logger.trace { "Controller is connected: $controller" }
    }

    internal fun updatePlayerMediaCommands(isLiveStream: Boolean = false,
                                           isAdPlayback: Pair<Boolean, Boolean> = Pair(false, false)) {
        // Targets only the session's media notification controller and does nothing if no session
        // has connected yet or that controller is absent.
        if(::activeSession.isInitialized) {
            activeSession.mediaNotificationControllerInfo?.let {
                 // With isAdPlayback (true, true) all listed commands are removed; with (true,
                 // false) the non-live rules apply whatever isLiveStream is; with first false,
                 // isLiveStream decides.
                 if (isAdPlayback.first){
                     if (isAdPlayback.second) {
                         logger.trace { "Disable Player Media Commands For Ads Context" }
                         updatePlayerMediaCommandsForAdsContext(it)
                     } else{
                         logger.trace { "Enable Player Media Commands" }
                     updatePlayerMediaCommands(it)
                 }
             } else {
                 updatePlayerMediaCommands(it, isLiveStream)
             }
            }
        }
    }
}
