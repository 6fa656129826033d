package com.news.graytv

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.Rational
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * The fullscreen player screen. CustomVideoPlayer and VideoPlayerManager start it with the extras
 * playerId, autoPlay and isDirectFullscreen, after saving the player's state in NativeVideoPlayerState.
 * It shows the player that state holds, taking its picture from the inline view; when that state holds
 * no media (the manager's direct QuickPlay launch) it plays the state's config itself. Leaving hands
 * playback back to the inline player. The broadcasts KILL_ALL_FULLSCREEN_ACTIVITIES and NEW_VIDEO_STARTING
 * close it; CLOSE_FULLSCREEN_PIP closes it while it is in PiP.
 */
@UnstableApi
class FullScreenVideoActivity : Activity() {
    private var playerId = ""
    private lateinit var playerView: PlayerView
    private val buttons = mutableListOf<View>()

    /** The inline player's ExoPlayer shown here, with the inline view and the player that view showed. */
    private var shownPlayer: ExoPlayer? = null
    private var inlineView: PlayerView? = null
    private var inlineViewPlayer: Player? = null

    /** This screen's own player, when the saved state had no media to show. */
    private var ownPlayer: CustomVideoPlayer? = null
    private var isShutDown = false

    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val named = intent.getStringExtra("playerId")
            if (intent.action == "CLOSE_FULLSCREEN_PIP" && (!isInPictureInPictureMode || (named != null && named != playerId))) return
            LogInstrumentation.d(TAG, "${intent.action}: closing fullscreen for $playerId")
            shutDown()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playerId = intent.getStringExtra("playerId") ?: ""
        val autoPlay = intent.getBooleanExtra("autoPlay", true)
        val manager = VideoPlayerManager.getInstance()
        val state = NativeVideoPlayerState.getPlayerState(playerId)
        val screen = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        playerView = PlayerView(this)

        val saved = state?.player?.takeIf { it.currentMediaItem != null }
        val config = state?.config
        if (saved != null) {
            inlineView = manager?.players?.get(playerId)?.getView()?.children?.filterIsInstance<PlayerView>()?.firstOrNull()
            inlineViewPlayer = inlineView?.player
            inlineView?.player = null
            playerView.player = saved
            saved.playWhenReady = autoPlay
            shownPlayer = saved
            screen.addView(playerView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        } else if (manager != null && config != null) {
            ownPlayer = CustomVideoPlayer(this, playerId, manager.channel).also { player ->
                screen.addView(player.getView(), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                player.playWithConfig(config.copy(autoPlay = autoPlay, fullscreen = false))
            }
        }
        LogInstrumentation.d(TAG, "Fullscreen for $playerId: direct=${intent.getBooleanExtra("isDirectFullscreen", false)} shows ${if (saved != null) "the inline player" else "its own player"}")

        screen.addView(button(DrawableIds.ic_exit_fullscreen) { finish() }, corner(Gravity.TOP or Gravity.START))
        screen.addView(button(DrawableIds.pip) {
            enterPictureInPictureMode(PipParamsFactory.createPipBuilder().setAspectRatio(Rational(16, 9)).build())
        }, corner(Gravity.TOP or Gravity.END))
        setContentView(screen)

        manager?.registerFullscreenActivity(playerId, this)
        val actions = IntentFilter().apply {
            addAction("KILL_ALL_FULLSCREEN_ACTIVITIES")
            addAction("NEW_VIDEO_STARTING")
            addAction("CLOSE_FULLSCREEN_PIP")
        }
        ContextCompat.registerReceiver(this, closeReceiver, actions, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun button(drawable: Int, onClick: () -> Unit) = ImageButton(this).apply {
        setImageResource(drawable)
        setBackgroundColor(Color.TRANSPARENT)
        setOnClickListener { onClick() }
        buttons.add(this)
    }

    private fun corner(gravity: Int) = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity
    ).apply { setMargins(16, 16, 16, 16) }

    /** Position of the player this screen plays, in ms. */
    fun getCurrentPosition(): Long =
        (shownPlayer ?: NativeVideoPlayerState.getPlayerState(playerId)?.player)?.currentPosition ?: 0L

    /** Stops this screen's playback and gives the picture back; closing it afterwards hands nothing back. */
    fun shutDown() {
        if (isShutDown) return
        isShutDown = true
        shownPlayer?.let { player ->
            player.playWhenReady = false
            playerView.player = null
            inlineView?.player = inlineViewPlayer
        }
        shownPlayer = null
        ownPlayer?.release()
        ownPlayer = null
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        buttons.forEach { it.visibility = if (isInPictureInPictureMode) View.GONE else View.VISIBLE }
        VideoPlayerManager.runOnInstance { manager ->
            if (isInPictureInPictureMode) manager.onFullscreenEnteredPiP(playerId, this)
            else manager.onFullscreenExitedPiP(playerId)
        }
    }

    override fun onDestroy() {
        unregisterReceiver(closeReceiver)
        val manager = VideoPlayerManager.getInstance()
        if (!isShutDown) {
            // Back inline: the inline player resumes at this screen's position and tells Flutter.
            NativeVideoPlayerState.updatePlayback(playerId, getCurrentPosition(), shownPlayer?.isPlaying ?: false)
            shutDown()
            manager?.players?.get(playerId)?.exitFullscreen()
        }
        manager?.unregisterFullscreenActivity(playerId)
        super.onDestroy()
    }

    private companion object {
        const val TAG = "FullScreenVideoActivity"
    }
}
