/*
 * Accepts every controller that connects to the media session. It grants the controller the player
 * commands the adapter derives from its configured playback actions, and logs the caller's package
 * and the resulting commands.
 */
package com.ixletor.vstb7.player.internal.exo

import androidx.media3.session.MediaSession

/**
 * MediaSession
 *
 * <p> To return the Player Command accessing Supported Actions from MediaSession </p>
 *
 */

internal class ExoPlayerAdapterMediaSessionCallback(private val adapter : ExoPlayerAdapter) :  MediaSession.Callback  {

    override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
        adapter.adapterLogger.info { "MediaSession onConnect from package: ${controller.packageName}" }
        val availableCommands = adapter.getSupportedPlayerCommands(adapter.playbackProperties.mediaSessionPlaybackActions)
        adapter.adapterLogger.info { "MediaSession Final supported player commands: $availableCommands" }
        // Only player commands are set here, so session commands keep the builder's defaults.
        return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
            .setAvailablePlayerCommands(availableCommands)
            .build()
    }
}
