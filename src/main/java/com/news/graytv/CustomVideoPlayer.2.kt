/*
 * Shows one embedded video for a Flutter method channel, keyed by playerId, and plays a stream
 * through one of two paths: a plain or ad-enabled ExoPlayer, or a QuickPlay composable player
 * built once content authorization succeeds. playWithConfigAt first runs checkPipThenRun, which
 * closes any PiP or fullscreen copy of the same stream and can hand back its position, and then
 * picks the path. From then on exoListener and quickPlayListener drive the overlay buttons,
 * subtitle detection, a once-per-second position push to the manager, and the events sent back
 * over the channel. Playback, mute, subtitle and fullscreen state are shared through
 * NativeVideoPlayerState under playerId, so this view and FullScreenVideoActivity hand the
 * position to each other through it. After release, queued callbacks check isReleased and do
 * nothing.
 */
package com.news.graytv

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.R
import com.newrelic.agent.android.instrumentation.Instrumented
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ima.internal.sdk.IMADaiAdsPlayer
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds at most one ExoPlayer in player and one QuickPlay player in quickPlayer, and activePlayer
 * chooses between them. The init block builds the view tree and registers the lifecycle observer
 * during construction, so getView works right away, but nothing plays until playWithConfig or
 * playWithConfigAt is called.
 */
@UnstableApi
@Instrumented
class CustomVideoPlayer(
    private val activity: Activity,
    private val playerId: String,
    private val channel: MethodChannel
) {
    /**
     * Main-looper handler used by the position loop, the subtitle retries and the subtitle
     * message. stopPositionUpdatesNow removes positionUpdater by identity through this handler, so
     * the loop must always be posted here and not on a new Handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * ExoPlayer for the regular path, and also the pre-roll ad player during QuickPlay setup. On
     * the QuickPlay content path it is null once startContentAfterAd has released it.
     */
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    /**
     * Root view returned by getView. playerView fills it, and the three overlay buttons sit above
     * playerView in the order they were added.
     */
    private var container: FrameLayout? = null
    private var fullscreenButton: ImageButton? = null
    private var subtitleButton: ImageButton? = null
    private var volumeButton: ImageButton? = null

    /**
     * Written only by setPipMode. While it is true, lifecycle pause and stop leave playback
     * running, and postFullscreenUpdate and updateSubtitleButtonVisibility hide the buttons.
     */
    private var isInPip = false
    private var config: VideoConfig? = null
    /**
     * Set once by release and never cleared. The position loop and every delayed subtitle or
     * fullscreen task check it before they touch the player.
     */
    private var isReleased = false
    /**
     * Written by pause, onPause and onStop, and read only by onResume to decide whether playback
     * picks up again when the activity returns.
     */
    private var wasPlayingBeforePause = false
    /**
     * Receives the position pushes from positionUpdater. Until setManager is called the loop still
     * runs but pushes nowhere.
     */
    private var manager: VideoPlayerManager? = null

    // Ads-related properties
    private var adsManager: ImaAdsManager? = null
    /**
     * True only when config.showAds is set and config.adUrl is not null or empty. It gates ad
     * forwarding in exoListener, pause and skipAd.
     */
    private var adsEnabled = false
    private var contentWithAds = false
    /**
     * Mirrors the isAdPlaying flag of the last ad event, except that AD_ERROR and ad completion on
     * the QuickPlay path force it to false.
     */
    private var adPlaying = false
    /**
     * False while a pre-roll is pending. While it is false, postFullscreenUpdate keeps the
     * fullscreen button hidden whenever ads are enabled.
     */
    private var contentStarted = false

    /**
     * Views are built before any player exists. playerView only gets a player later, in
     * setupPlayerWithAds, setupQuickPlay or the QuickPlay LOADED callback.
     */
    init {
        createPlayerViews()
        observeLifecycle()
    }

    private fun createPlayerViews() {
        container = FrameLayout(activity)

        // The controller appears only on a tap, because controllerAutoShow is false, and it hides
        // after 3000 ms of no interaction.
        playerView = PlayerView(activity).apply {
            useController = true
            controllerAutoShow = false
            controllerShowTimeoutMs = 3000

            subtitleView?.apply {
                setStyle(CaptionStyleCompat.DEFAULT)
                // The size is a fraction of the view height. On a view 720 px tall, 720 × 0.0533
                // gives text about 38 px high. The QuickPlay LOADED handler applies the same style
                // and size again.
                setFractionalTextSize(0.0533f)
            }
        }

        container?.addView(playerView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        createControls()
    }

    /**
     * Every button starts GONE. postFullscreenUpdate, updateSubtitleButtonVisibility and
     * setPipMode show them later, according to the ad and PiP flags.
     */
    private fun createControls() {
        fullscreenButton = ImageButton(activity).apply {
            setImageResource(DrawableIds.ic_fullscreen)
            setBackgroundColor(Color.TRANSPARENT)
            // Padding and margins are raw pixels, not dp, so the buttons look smaller on denser
            // screens. For example, 16 px is about 5 dp at 3x density.
            setPadding(16, 16, 16, 16)
            alpha = 0.8f
            visibility = View.GONE
            setOnClickListener { enterFullscreen() }
        }

        subtitleButton = ImageButton(activity).apply {
            setImageResource(DrawableIds.subtitle)
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(16, 16, 16, 16)
            alpha = 0.8f
            visibility = View.GONE
            elevation = 10f
            setOnClickListener { toggleSubtitles() }
        }

        volumeButton = ImageButton(activity).apply {
            setImageResource(DrawableIds.ic_volume_on)
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(16, 16, 16, 16)
            alpha = 0.8f
            visibility = View.GONE
            elevation = 10f
            setOnClickListener { toggleMute() }
        }

        val topLeftParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            setMargins(16, 32, 0, 0)
        }

        val rightTopParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP or Gravity.END
            setMargins(16, 16, 16, 0)
        }

        // The volume button also sits at TOP|END, but its end margin of 120 px places it to the
        // left of the subtitle button, whose end margin is 16 px.
        val volumteButton = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP or Gravity.END
            setMargins(80, 26, 120, 0)
        }

        // Children added later are drawn above earlier ones. The elevation of 10 also keeps the
        // subtitle and volume buttons above playerView's controller.
        container?.addView(fullscreenButton, topLeftParams)
        container?.addView(subtitleButton, rightTopParams)
        container?.addView(volumeButton, volumteButton)

        hideDefaultControlsAsync()
    }

    /**
     * Posted to the view's message queue so it runs after the current construction pass. If either
     * id is not found, the safe call skips it, and any exception is only logged.
     */
    private fun hideDefaultControlsAsync() {
        playerView?.let { view ->
            view.post {
                try {
                    view.findViewById<View>(R.id.exo_subtitle)?.visibility = View.GONE
                    view.findViewById<View>(R.id.exo_settings)?.visibility = View.GONE
                    Log.d(TAG, "Hidden default player controls")
                } catch (e: Exception) {
                    Log.d(TAG, "Could not hide default controls: ${e.message}")
                }
            }
        }
    }

    private fun observeLifecycle() {
        try {
            // Auto pause and resume only work when the activity is a LifecycleOwner. Otherwise the
            // host has to call pause and play itself.
            if (activity is LifecycleOwner) {
                activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
                    override fun onStop(owner: LifecycleOwner) {
                        Log.d("PiPResume", "Lifecycle onStop: playerId=$playerId isInPiP=$isInPip")
                        // In PiP the video stays visible, so stopping the activity must not stop
                        // playback.
                        if (isInPip) return
                        // onPause has already paused the player, so a true flag from it is kept.
                        wasPlayingBeforePause = wasPlayingBeforePause || activePlayer?.isPlaying == true
                        activePlayer?.pause()
                        // On the QuickPlay path activePlayer is the raw ExoPlayer inside
                        // quickPlayer, so the composable player is paused too and both stay in
                        // step.
                        quickPlayer?.pause()
                    }

                    override fun onPause(owner: LifecycleOwner) {
                        Log.d("PiPResume", "Lifecycle onPause: playerId=$playerId isInPiP=$isInPip")
                        if (isInPip) return
                        // The playing state is recorded before pausing. Reading it after the pause
                        // would always give false, and onResume would never resume.
                        wasPlayingBeforePause = activePlayer?.isPlaying ?: false
                        activePlayer?.pause()
                        quickPlayer?.pause()
                    }

                    override fun onResume(owner: LifecycleOwner) {
                        Log.d("PiPResume", "Lifecycle onResume: playerId=$playerId wasPlayingBeforePause=$wasPlayingBeforePause isInPiP=$isInPip")
                        // Resumes only when playback was running at onPause or onStop, and never
                        // while in PiP. The mute setting below is applied in every case.
                        if (!isInPip && wasPlayingBeforePause) {
                            activePlayer?.play()
                            quickPlayer?.play()
                        }
                        // Respect global mute when returning to foreground
                        setMuted(NativeVideoPlayerState.isSessionMuted(playerId))
                    }

                })
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up lifecycle observer: ${e.message}")
        }
    }

    /**
     * During an ad or in PiP the button is always hidden. On the QuickPlay path it shows even with
     * zero tracks, so a tap can reach the detection retry in toggleSubtitles. The regular path
     * shows it only when at least one track is stored.
     */
    private fun updateSubtitleButtonVisibility() {
        val shouldShow = if (adPlaying || isInPip) {
            false
        } else {
            if (useQuickPlay) true else subtitleTrackList.isNotEmpty()
        }
        subtitleButton?.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    private var quickPlayer: ComposablePlayer? = null
    /**
     * Set to true at the start of setupQuickPlay, before quickPlayer exists. During the pre-roll,
     * activePlayer therefore still resolves to player, because it also requires quickPlayer to be
     * non-null.
     */
    private var useQuickPlay = false
    private var quickPlayBuilder: PlaybackPlayerFactory? = null
    private var authorizer: QuickplayAuthorizationManager? = null

    /**
     * Starts at position 0 unless checkPipThenRun finds the same stream in PiP or fullscreen.
     */
    fun playWithConfig(config: VideoConfig) {
        playWithConfigAt(config, 0L)
    }

    /**
     * The whole body runs inside the checkPipThenRun continuation. It runs at once when no PiP or
     * fullscreen copy of config.streamUrl is found, and 2000 ms later when one is found and
     * closed.
     */
    fun playWithConfigAt(config: VideoConfig, seekPos: Long) {
        Log.d("PiPResume", "CustomVideoPlayer.playWithConfig: startPosition=$seekPos autoPlay=${config.autoPlay} useQuickPlay=${config.useQuickPlay}")

        // Check for the same video in PiP first, then run
        checkPipThenRun(config.streamUrl) { wasInPip, pipPos ->
            this.config = config
            // The previous config's QuickPlay player is let go as in release and the flag reset, so
            // neither plays nor takes the controls under the new config.
            quickPlayer?.removeListener(quickPlayListener)
            (quickPlayer?.rawPlayer as? ExoPlayer)?.removeListener(exoListener)
            quickPlayer?.stop()
            quickPlayer = null
            useQuickPlay = false
            // playerId's stored state is reset here, before either path saves state for the new
            // config.
            NativeVideoPlayerState.resetVideoState(playerId)

            // 1) QuickPlay path
            if (config.useQuickPlay && !config.contentId.isNullOrEmpty()) {
                setupQuickPlay(config, seekPos)
                return@checkPipThenRun
            }

            // 2) Regular ExoPlayer (+ ads if configured)
            setupPlayerWithAds(config)
            val streamUri = Uri.parse(config.streamUrl)
            val adUrl = config.adUrl

            val mediaItem = if (adsEnabled && !adUrl.isNullOrEmpty()) {
                Log.d(TAG, "Creating MediaItem with ads")
                Log.d(TAG, "  Content URI: $streamUri")
                Log.d(TAG, "  Ad URL: ${config.adUrl}")
                // If adsManager is null, the plain item is used so there is still content to play.
                adsManager?.createMediaItem(streamUri) ?: MediaItem.fromUri(streamUri)
            } else {
                Log.d(TAG, "Creating regular MediaItem (no ads)")
                MediaItem.fromUri(streamUri)
            }

            player?.apply {
                if (adsEnabled && adsManager != null) {
                    Log.d("PiPResume", "Setting up player with IMA ads")
                    // When ads are on, the ads manager receives both the player and the item and
                    // does the media setup itself, instead of setMediaItem.
                    adsManager!!.setupPlayer(this, mediaItem)
                } else {
                    Log.d("PiPResume", "Setting media item, prepare, seekTo=$seekPos, playWhenReady=${config.autoPlay}")
                    setMediaItem(mediaItem)
                }

                prepare()

                // A PiP position wins when it is positive. For example, seekPos 15000 with a PiP
                // match at 42000 seeks to 42000, while a PiP match at 0 keeps 15000, and a final
                // value of 0 skips the seek.
                var finalSeekPos = seekPos
                if (wasInPip && pipPos > 0) {
                    finalSeekPos = pipPos
                }
                
                if (finalSeekPos > 0) {
                    Log.d("PiPResume", "Seeking to finalPosition=$finalSeekPos")
                    seekTo(finalSeekPos)
                }

                // Set after prepare and the seek, so an autoplaying item starts at the chosen
                // position.
                playWhenReady = config.autoPlay
                Log.d("PiPResume", "playWhenReady set to ${config.autoPlay}")
            }

            if (config.videoType == "Livestream") {
                applyLivestreamCaptions()
            }

            // A fullscreen config leaves the container at alpha 0.3 here and skips
            // showContainerDelayed. launchDirectFullscreen later hides it once STATE_READY
            // arrives.
            applyAdLayout(config)
            // Saved right after setup, so the fullscreen activity and the PiP checks can find this
            // config under playerId.
            NativeVideoPlayerState.saveState(playerId, player, config)

            // If not fullscreen, just show the container
            if (!config.fullscreen) {
                showContainerDelayed()
            }
        }
    }

    /**
     * Sets up QuickPlay playback, with a pre-roll ad first when ads are enabled.
     */
    private fun setupQuickPlay(config: VideoConfig, seekPos: Long) {
        // Without ads, content starts at once. With ads, an ad-only ExoPlayer plays the pre-roll,
        // and one of the terminal ad events hands over to startContentAfterAd. Any failure is
        // reported to the channel as onError.
        try {
            Log.d(TAG, "Setting up QuickPlay player for: ${config.contentId}")
            useQuickPlay = true
            // As in setupPlayerWithAds, the player and ads of the previous config are let go first.
            player?.release()
            player = null
            adsManager?.disposeAds()

            adsEnabled = config.showAds && !config.adUrl.isNullOrEmpty()

            if (!adsEnabled) {
                Log.d(TAG, "No ads, starting QuickPlay directly")
                // Marked as started before authorization, so postFullscreenUpdate can show the
                // fullscreen button once content loads.
                contentStarted = true
                startQuickPlayContent(config, seekPos)
                return
            }

            // We have a pre-roll ad; start content only after ad completes
            Log.d(TAG, "=== PRE-ROLL AD BEFORE QUICKPLAY ===")
            Log.d(TAG, "Ad URL: ${config.adUrl}")

            // Kept false until the ad ends, so the fullscreen button stays hidden during the
            // pre-roll.
            contentStarted = false

            adsManager = ImaAdsManager(activity, activity, playerId, channel)

            // Everything below needs playerView. When it is null, as after release, this method
            // returns without setting up any player.
            playerView?.let { view ->
                adsManager!!.initializeAds(view)
                adsManager!!.configureAds(config.adUrl, config.showAds, config.adType)

                // The three terminal events all start the content, so a failed ad still leads to
                // playback. AD_STARTED only updates the buttons, and other events are ignored
                // here.
                adsManager!!.setEventListener { eventType, isAdPlaying ->
                    Log.d(TAG, "QuickPlay Ad Event: $eventType")

                    when (eventType) {
                        "AD_COMPLETED", "AD_SKIPPED", "AD_ERROR" -> {
                            Log.d(TAG, "Ad finished, starting QuickPlay content")
                            adPlaying = false
                            contentStarted = true
                            startContentAfterAd(config, seekPos)
                        }
                        "AD_STARTED" -> {
                            adPlaying = true
                            postFullscreenUpdate()
                        }
                    }
                }

                // exoListener is attached to the ad player, so its isPlaying and state changes go
                // through the same handlers as content. The stored session mute is applied before
                // the ad starts.
                player = adsManager!!.createExoPlayer(view)
                player?.addListener(exoListener)
                playerView?.player = player
                if (NativeVideoPlayerState.isSessionMuted(playerId)) player?.volume = 0.0f

                // The pre-roll ad plays over a sample stream before QuickPlay content starts
                val adContentUri = Uri.parse("https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4")
                val adMediaItem = adsManager!!.createMediaItem(adContentUri)
                adsManager!!.setupPlayer(player!!, adMediaItem)
                player?.prepare()
                // The pre-roll always starts, whatever config.autoPlay says.
                player?.playWhenReady = true
                Log.d(TAG, "Pre-roll ad player started")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up QuickPlay player: ${e.message}")
            e.printStackTrace()
            dispatchEvent("onError", mapOf(
                "playerId" to playerId,
                "error" to (e.message ?: "QuickPlay setup failed")
            ))
        }
    }

    /**
     * Releases the ad player and starts QuickPlay content once the pre-roll ad is done.
     */
    private fun startContentAfterAd(config: VideoConfig, startPosition: Long) {
        // Tears down the ad path and then starts authorization. Steps run in order, so a failure
        // part way is only logged and no onError event is sent.
        try {
            Log.d(TAG, "Starting QuickPlay content after ad")
            player?.stop()
            // The listener is removed before release so the released ad player no longer calls
            // exoListener.
            player?.removeListener(exoListener)
            player?.release()
            player = null
            adsManager?.disposeAds()
            adsManager = null
            // Cleared so that exoListener, pause and skipAd stop forwarding to the ads manager
            // that was disposed above.
            adsEnabled = false
            // Reset a second time because the ad player reported through exoListener under the
            // same playerId.
            NativeVideoPlayerState.resetVideoState(playerId)
            startQuickPlayContent(config, startPosition)
        } catch (e: Exception) {
            Log.e(TAG, "Error starting QuickPlay after ad: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Authorization is asynchronous. The player is only built in onAuthorized, and a failed
     * authorization ends in an onError event with nothing playing.
     */
    private fun startQuickPlayContent(config: VideoConfig, startPosition: Long) {
        try {
            Log.d(TAG, "Starting QuickPlay content")

            // Setup QuickPlay server configuration
            val serverConfig = QuickPlayServerConfig()
            // The authorization manager comes from the application object. The listener set below
            // replaces any listener set earlier on that same manager.
            authorizer = MyApplication.instance.authorizationManager

            // Setup analytics
            val analyticsManager = QuickPlayAnalyticsManager.getOrCreate(MyApplication.instance)
            analyticsManager.initializeAnalytics()

            // Create player builder
            quickPlayBuilder = PlaybackPlayerFactory(
                activity.application,
                serverConfig,
                analyticsManager
            )

            // Set authorization listener
            authorizer?.listener = object : QuickplayAuthorizationManagerListener {

                override fun onError(errorMessage: String, errorCode: Int) {
                    Log.e(TAG, "QuickPlay authorization failed: $errorMessage")
                    dispatchEvent("onError", mapOf(
                        "playerId" to playerId,
                        "error" to errorMessage
                    ))
                }

                override fun onAuthorized(
                    authtoken: ContentAuthorizationToken,
                    catalogType: String
                ) {
                    Log.d(TAG, "QuickPlay authorization succeeded")
                    // buildQuickPlayerAsync is a suspend function, so it is launched in a
                    // coroutine on the main dispatcher, where it can touch the view and add
                    // listeners.
                    CoroutineScope(Dispatchers.Main).launch {
                        buildQuickPlayerAsync(
                            authtoken,
                            config,
                            startPosition
                        )
                    }
                }
            }

            // Authorize content
            authorizer?.authorizeContent(
                config.contentId!!,
                if (config.videoType == "Livestream") "LIVE" else "VOD",
                config.catalogType ?: "channel",
                "HLS"
            )

        } catch (e: Exception) {
            Log.e(TAG, "Error starting QuickPlay content: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * This method always ends with an ExoPlayer in player unless building one throws. It is an ads
     * player from ImaAdsManager when ads are on and playerView exists, and a plain player
     * otherwise, including after any exception.
     */
    private fun setupPlayerWithAds(config: VideoConfig) {
        try {
            Log.d(TAG, "Setting up player with ads:")
            Log.d(TAG, "  showAds: ${config.showAds}")
            Log.d(TAG, "  adUrl: ${config.adUrl}")
            Log.d(TAG, "  videoType: ${config.videoType}")

            // Flags are reset on every setup because the same instance can play several configs in
            // turn; the player and ads of the previous config are let go first.
            player?.release()
            adsManager?.disposeAds()
            adPlaying = false
            contentStarted = false

            // For example, showAds true with an empty adUrl gives false, and the plain-player
            // branch is used.
            adsEnabled = config.showAds && !config.adUrl.isNullOrEmpty()
            val isLivestream = config.videoType == "Livestream"

            if (adsEnabled) {
                Log.d(TAG, "Initializing IMA ads manager for ${config.videoType}")
                // A new ads manager is created on every setup, because the previous one was
                // disposed above.
                adsManager = ImaAdsManager(activity, activity, playerId, channel)

                playerView?.let { view ->
                    adsManager?.initializeAds(playerView!!)
                    adsManager?.configureAds(config.adUrl, config.showAds, config.adType)

                    // Ad events update adPlaying and contentStarted through onAdStateChanged,
                    // which decides when the buttons appear.
                    adsManager?.setEventListener { eventType, isAdPlaying ->
                        onAdStateChanged(eventType, isAdPlaying)
                    }

                    player = adsManager?.createExoPlayer(view)?.apply {
                        addListener(exoListener)
                        // Session mute is applied at creation only on this branch. The plain
                        // players get it later, when STATE_READY calls setMuted.
                        if (NativeVideoPlayerState.isSessionMuted(playerId)) volume = 0.0f
                    }
                    playerView!!.player = player
                } ?: run {
                    Log.e(TAG, "PlayerView is null")
                    adsEnabled = false
                    contentStarted = true
                    player = ExoPlayer.Builder(activity).build().apply {
                        addListener(exoListener)
                    }
                    playerView?.player = player
                }
            } else {
                Log.d(TAG, "Creating regular ExoPlayer (no ads)")
                contentStarted = true
                player = ExoPlayer.Builder(activity).build().apply {
                    addListener(exoListener)
                }
                playerView?.player = player
            }

            postFullscreenUpdate()
            Log.d(TAG, "Player setup completed with ads: $adsEnabled")

        } catch (e: Exception) {
            Log.e(TAG, "Error setting up player: ${e.message}")
            e.printStackTrace()

            // Recovery mirrors the no-ads branch, so playWithConfigAt still has a plain player to
            // load the media item into.
            adsEnabled = false
            contentStarted = true
            player = ExoPlayer.Builder(activity).build().apply {
                addListener(exoListener)
            }
            playerView?.player = player
            postFullscreenUpdate()
        }
    }

    /**
     * Posted to the button's queue, so the flags are read after the current event finishes. For
     * example, during a pre-roll (adsEnabled true, adPlaying true, contentStarted false) the
     * fullscreen button is GONE but the volume button is VISIBLE. In PiP both are GONE.
     */
    private fun postFullscreenUpdate() {
        fullscreenButton?.post {
            val shouldShow = !adPlaying && (contentStarted || !adsEnabled)
            fullscreenButton?.visibility = if (shouldShow && !isInPip) View.VISIBLE else View.GONE
            // Volume icon visibility & state
            val volShow = !isInPip && (contentStarted || !adsEnabled || adPlaying)
            volumeButton?.visibility = if (volShow) View.VISIBLE else View.GONE
            if (volShow) setVolumeIcon(NativeVideoPlayerState.isSessionMuted(playerId))
            Log.d(TAG, "Fullscreen button visibility: ${if (shouldShow) "VISIBLE" else "GONE"} (adPlaying: $adPlaying, contentStarted: $contentStarted, adsEnabled: $adsEnabled)")
        }
    }

    fun skipAd() {
        // Does nothing when ads are off or no manager exists. This includes the QuickPlay content
        // path, where the manager has been nulled.
        if (adsEnabled && adsManager != null) {
            adsManager?.skipAd()
            Log.d(TAG, "Skipping ad for player: $playerId")
        }
    }

    /**
     * Opens fullscreen for either the QuickPlay or the ExoPlayer path.
     */
    fun enterFullscreen() {
        // Needs a config, otherwise it returns before sending any event. State is saved as
        // fullscreen but not direct, the position loop stops, and the player keeps running, since
        // FullScreenVideoActivity reads the stored state by playerId.
        val cfg = config ?: return
        dispatchEvent("onFullscreenEnter", mapOf("playerId" to playerId, "isManual" to true))

        // Get current player (QuickPlay or ExoPlayer)
        val currentExoPlayer = if (useQuickPlay && quickPlayer != null) {
            (quickPlayer?.rawPlayer as? ExoPlayer)
        } else {
            player
        }

        val position = currentExoPlayer?.currentPosition ?: 0L
        val playing = currentExoPlayer?.isPlaying ?: false
        
        // Save state to native storage before leaving the embedded view
        currentExoPlayer?.let {
            NativeVideoPlayerState.saveState(playerId, it, cfg)
            NativeVideoPlayerState.updatePlayback(playerId, position, playing)
            NativeVideoPlayerState.setInFullscreen(playerId, true)
            NativeVideoPlayerState.setDirectFullscreen(playerId, false)
        }
        
        // Stop position updates of the embedded player
        stopPositionUpdatesNow()

        // The player is not released here
        val fullscreenIntent = Intent(activity, FullScreenVideoActivity::class.java).apply {
            putExtra("playerId", playerId)
            // Fullscreen resumes only if playback was running at this moment, unlike
            // launchDirectFullscreen, which passes config.autoPlay.
            putExtra("autoPlay", playing)  // Use actual playing state
            putExtra("isDirectFullscreen", false)
        }
        activity.startActivity(fullscreenIntent)
    }

    /**
     * Registered only when the QuickPlay composed player is an IMADaiAdsPlayer. It turns the
     * controller off for an ad break and back on when the break ends.
     */
    private val adEventListener = object : AdEventListener {
        override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) {
            // Hide the controller while an ad break plays
            playerView?.setUseController(false)
        }


        override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) {
            playerView?.setUseController(true)
        }
    }

    private val quickPlayListener = object : Player.Listener {
        @UnstableApi
        override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
            when (playbackState) {
                // LOADED is the point where the QuickPlay raw ExoPlayer becomes usable. From here
                // on this path uses the same position loop, exoListener events, mute and subtitle
                // handling as the regular path.
                PlaybackState.LOADED -> {
                    Log.d(TAG, "QuickPlay Player LOADED for: $playerId")

                    // Bind PlayerView to the ExoPlayer rendering pipeline
                    val exoPlayer: ExoPlayer? = (quickPlayer?.rawPlayer as? ExoPlayer)

                    playerView?.let { pv ->
                        if (exoPlayer != null) {
                            val composable = quickPlayer
                            if (composable != null) {
                                // When both players exist, the view gets a
                                // QuickPlayForwardingPlayer built from them, not the raw
                                // ExoPlayer.
                                val forwardingPlayer = QuickPlayForwardingPlayer(exoPlayer, composable)
                                pv.player = forwardingPlayer
                            } else {
                                pv.player = exoPlayer
                            }
                        }

                        pv.setShowPreviousButton(false)
                        pv.setShowNextButton(false)
                        pv.keepScreenOn = true

                        // Hide timeline UI for live
                        if (config?.videoType == "Livestream") {
                            pv.post {
                                try {
                                    pv.findViewById<View>(R.id.exo_progress)?.visibility = View.GONE
                                    pv.findViewById<View>(R.id.exo_duration)?.visibility = View.GONE
                                    pv.findViewById<View>(R.id.exo_position)?.visibility = View.GONE
                                    Log.d(TAG, "QuickPlay: Hidden seek bar for livestream")
                                } catch (e: Exception) {
                                    Log.e(TAG, "Error hiding seek bar: ${e.message}")
                                }
                            }
                        }

                        pv.subtitleView?.let { subtitles ->
                            subtitles.visibility = View.VISIBLE
                            subtitles.setStyle(CaptionStyleCompat.DEFAULT)
                            subtitles.setFractionalTextSize(0.0533f)
                        }

                        if (exoPlayer != null) {
                            NativeVideoPlayerState.saveState(playerId, exoPlayer, config)
                        }
                        // exoListener is attached here, so isPlaying, state and track changes of
                        // QuickPlay content raise the same channel events as the regular path.
                        exoPlayer?.addListener(exoListener)

                        // Start updates if already playing
                        if (exoPlayer?.isPlaying == true) sendVideoStart()
                        exoPlayer?.let { applyStoredSubtitlePreference(it) }
                    }

                    contentStarted = true
                    postFullscreenUpdate()

                    setMuted(NativeVideoPlayerState.isSessionMuted(playerId))
                    restartPositionUpdates()

                    // Persist stream URL if needed
                    config?.let { cfg ->
                        try {
                            val exo = quickPlayer?.rawPlayer as? ExoPlayer
                            val uri = exo?.currentMediaItem?.localConfiguration?.uri?.toString()
                            if (!uri.isNullOrEmpty()) {
                                config = cfg.copy(streamUrl = uri)
                                exo?.let { NativeVideoPlayerState.saveState(playerId, it, config) }
                                Log.d(TAG, "Saved QuickPlay stream URL: $uri")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Error saving stream URL: ${e.message}")
                        }
                    }

                    updateSubtitleButtonVisibility()

                    // QuickPlay may load subtitles after LOADED; re-attempt a few times.
                    listOf(500L, 1500L, 3000L, 5000L, 7000L).forEach { delayMs ->
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (!isReleased) {
                                Log.d(TAG, "QuickPlay: Subtitle check at ${delayMs}ms")
                                if (config?.videoType == "Livestream") applyLivestreamCaptions()
                                detectSubtitleTracks()
                                val tracks = subtitleTrackList
                                Log.d(TAG, "QuickPlay: Found ${tracks.size} tracks at ${delayMs}ms")
                                if (tracks.isNotEmpty()) {
                                    updateSubtitleButtonVisibility()
                                    if (NativeVideoPlayerState.areSubtitlesEnabled(playerId) &&
                                        NativeVideoPlayerState.getCurrentSubtitleTrack(playerId) == null
                                    ) {
                                        Log.d(TAG, "QuickPlay: Auto-enabling first subtitle at ${delayMs}ms")
                                        selectSubtitleTrack(tracks.first().id)
                                    }
                                }
                            }
                        }, delayMs)
                    }

                    // Direct fullscreen if requested
                    config?.let { cfg ->
                        if (cfg.fullscreen) {
                            // Direct fullscreen is launched 300 ms after LOADED. Only isReleased
                            // is checked before the launch.
                            Handler(Looper.getMainLooper()).postDelayed({
                                if (!isReleased) launchDirectFullscreen()
                            }, 300)
                        }
                    }
                }

                PlaybackState.STOPPING -> {
                    Log.d(TAG, "QuickPlay Player STOPPING for: $playerId")
                    // STOPPING is handled as completion. sendVideoComplete sends at most one event
                    // per playerId and none for livestreams.
                    sendVideoComplete()
                }

                else -> {}
            }
        }
    }

    /**
     * A null quickPlayBuilder leaves quickPlayer null, and nothing plays with no event sent. A
     * null authorizer throws, and the catch reports onError.
     */
    @UnstableApi
    private suspend fun buildQuickPlayerAsync(token: ContentAuthorizationToken, config: VideoConfig, startPosition: Long) {
        try {
            Log.d(TAG, "Building QuickPlay player (no ads)")

            // Create composable player through builder
            quickPlayer = quickPlayBuilder?.createPlayerForContent(
                token,
                config.contentId!!,
                if (config.videoType == "Livestream") "LIVE" else "VOD",
                activity,
                authorizer!!.platformAuthorizer
            )

            // Add listeners and start playback
            quickPlayer?.let { cp ->
                cp.addListener(quickPlayListener)
                if (cp.composedPlayer is IMADaiAdsPlayer) {
                    (cp.composedPlayer as IMADaiAdsPlayer).registerAdListener(adEventListener)
                }
                // A seek before play sets where the content loads from; 0 keeps the default start.
                if (startPosition > 0) cp.seek(startPosition)
                // Playback starts whatever config.autoPlay says.
                cp.play()        // auto-play
                Log.d(TAG, "QuickPlay player started")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error building QuickPlay player: ${e.message}")
            e.printStackTrace()
            dispatchEvent("onError", mapOf(
                "playerId" to playerId,
                "error" to (e.message ?: "QuickPlay player build failed")
            ))
        }
    }


    /**
     * Updates the ad and content state for IMA ad events.
     */
    private fun onAdStateChanged(eventType: String, isAdPlaying: Boolean) {
        // adPlaying is first copied from the event and then overridden for AD_ERROR. Event types
        // not listed below only change adPlaying.
        Log.d(TAG, "Ad event: $eventType, isAdPlaying: $isAdPlaying")
        adPlaying = isAdPlaying
        
        when (eventType) {
            "AD_STARTED" -> {
                postFullscreenUpdate()
                updateSubtitleButtonVisibility()
            }
            "AD_COMPLETED", "AD_SKIPPED" -> {
                // Mark content as started and update UI
                contentStarted = true
                postFullscreenUpdate()
                updateSubtitleButtonVisibility()
            }
            "CONTENT_STARTED", "CONTENT_PAUSED_FOR_AD", "CONTENT_RESUME_REQUESTED" -> {
                contentStarted = true
                postFullscreenUpdate()
                updateSubtitleButtonVisibility()
            }
            "AD_ERROR" -> {
                Log.w(TAG, "Ad error occurred - enabling content playback")
                adPlaying = false
                contentStarted = true
                postFullscreenUpdate()
                updateSubtitleButtonVisibility()

                // After an ad error on a livestream, adsEnabled is cleared. exoListener then stops
                // forwarding pause and resume to the ads manager, and skipAd does nothing.
                if (config?.videoType == "Livestream") {
                    Log.i(TAG, "Disabling ads for livestream due to error")
                    adsEnabled = false
                }
            }
        }
    }

    /**
     * Posted so the visibility change happens on the container's own message queue, after any
     * layout pass that is already pending.
     */
    private fun showContainerDelayed() {
        container?.post {
            container?.visibility = View.VISIBLE
            container?.alpha = 1f
        }
    }

    fun requestFullscreen() {
        enterFullscreen()
    }

    /**
     * On livestreams the seek bar, duration and position views are hidden, since a live edge has
     * no fixed timeline. The container's visibility and alpha are then set from config.fullscreen.
     */
    private fun applyAdLayout(config: VideoConfig) {
        playerView?.let { view ->
            if (config.videoType == "Livestream") {
                view.post {
                    try {
                        view.findViewById<View>(R.id.exo_progress)?.visibility = View.GONE
                        view.findViewById<View>(R.id.exo_duration)?.visibility = View.GONE
                        view.findViewById<View>(R.id.exo_position)?.visibility = View.GONE
                    } catch (e: Exception) {
                        // Ignore
                    }
                }
            }
        }

        if (config.fullscreen) {
            // Visibility is left unchanged here, so a fullscreen config keeps the container dimmed
            // rather than hidden until launchDirectFullscreen sets it to GONE.
            container?.alpha = 0.3f
        } else {
            container?.alpha = 1f
            container?.visibility = View.VISIBLE
        }
    }

    private val positionUpdater = object : Runnable {
        override fun run() {
            // The loop ends itself once released or once there is no active player (QuickPlay or
            // ExoPlayer). Otherwise it reposts every 1000 ms.
            if (isReleased || activePlayer == null) return
            val pos = activePlayer?.currentPosition ?: 0L
            // The position is pushed in milliseconds from whichever player is active, the
            // QuickPlay raw ExoPlayer or player.
            manager?.updatePosition(playerId, pos)   // push updates to manager
            mainHandler.postDelayed(this, 1000)
        }
    }

    private fun restartPositionUpdates() {
        // Removing first keeps at most one loop queued, however often this is called from the
        // listeners and resume paths.
        stopPositionUpdatesNow()
        mainHandler.post(positionUpdater)
    }

    private fun stopPositionUpdatesNow() {
        mainHandler.removeCallbacks(positionUpdater)
    }

    /**
     * Rebuilds the current item with one SubRip subtitle attached and reloads it at the same
     * position and play state. It does nothing when the active player has no current item with a
     * URI.
     */
    fun setExternalSubtitle(subtitleUrl: String) {
        try {
            val currentUri = activePlayer?.currentMediaItem?.localConfiguration?.uri

            if (currentUri == null) {
                Log.w(TAG, "No current media item to add subtitles to")
                return
            }

            val subtitleUri = Uri.parse(subtitleUrl)
            val subtitleConfiguration = MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                .setLanguage("en")
                .setLabel("External Subtitles")
                .build()

            // The new item carries only the current URI and the subtitle configuration.
            val newMediaItem = MediaItem.Builder()
                .setUri(currentUri)
                .setSubtitleConfigurations(listOf(subtitleConfiguration))
                .build()

            // Position and play state are read before setMediaItem replaces the item, because the
            // reload resets both.
            val currentPosition = activePlayer?.currentPosition ?: 0L
            val wasPlaying = activePlayer?.isPlaying ?: false

            activePlayer?.apply {
                setMediaItem(newMediaItem)
                prepare()
                seekTo(currentPosition)
                playWhenReady = wasPlaying
            }

            Log.d(TAG, "Set external subtitle: $subtitleUrl")

            // Stored with isEmbedded false. selectSubtitleTrack then only records the choice for
            // this id and leaves the track selection parameters unchanged.
            val externalTrack = SubtitleTrack(
                id = "external_subtitle",
                url = subtitleUrl,
                language = "en",
                label = "External Subtitles",
                mimeType = MimeTypes.APPLICATION_SUBRIP,
                isDefault = false,
                isEmbedded = false
            )

            // Appended to the stored list. The next detectSubtitleTracks replaces the whole list
            // with the tracks the player reports.
            val currentTracks = subtitleTrackList.toMutableList()
            currentTracks.add(externalTrack)
            NativeVideoPlayerState.setAvailableSubtitles(playerId, currentTracks)

            if (NativeVideoPlayerState.areSubtitlesEnabled(playerId)) {
                selectSubtitleTrack("external_subtitle")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error setting external subtitles: ${e.message}")
        }
    }

    /**
     * Enables or disables the text track type according to the stored preference. When enabled,
     * tracks with no language tag may also be selected, which live captions often lack.
     */
    private fun applyLivestreamCaptions() {
        try {
            val parameters = activePlayer?.trackSelectionParameters
            parameters?.let {
                val subtitlesEnabled = NativeVideoPlayerState.areSubtitlesEnabled(playerId)
                activePlayer?.trackSelectionParameters = it.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                    .setSelectUndeterminedTextLanguage(subtitlesEnabled)
                    .build()
            }
            Log.d(TAG, "Applied livestream caption preference for $playerId")
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up livestream captions: ${e.message}")
        }
    }

    /**
     * Same as the livestream variant, but it also prefers English and then undetermined text, and
     * it updates the subtitle button's alpha to match.
     */
    private fun applyStoredSubtitlePreference(player: ExoPlayer) {
        try {
            val subtitlesEnabled = NativeVideoPlayerState.areSubtitlesEnabled(playerId)
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                .setSelectUndeterminedTextLanguage(subtitlesEnabled)
                .setPreferredTextLanguages("en", "und")
                .build()
            updateSubtitleAlpha()
            Log.d(TAG, "Applied stored subtitle preference for $playerId: enabled=$subtitlesEnabled")
        } catch (e: Exception) {
            Log.e(TAG, "Error applying stored subtitle preference: ${e.message}")
        }
    }

    /**
     * Stops and releases the QuickPlay or ExoPlayer player, including ads.
     */
    fun release() {
        // Set first, so delayed tasks that are already queued see the flag and skip their work.
        isReleased = true
        stopPositionUpdatesNow()
        NativeVideoPlayerState.stopLivestreamTimer(playerId)

        try {
            // During a QuickPlay pre-roll, quickPlayer is still null, so the else branch runs and
            // releases the ad player held in player.
            if (useQuickPlay && quickPlayer != null) {
                Log.d(TAG, "Stopping QuickPlay player: $playerId")

                quickPlayer?.removeListener(quickPlayListener)
                val exoPlayer = quickPlayer?.rawPlayer as? ExoPlayer
                exoPlayer?.removeListener(exoListener)

                quickPlayer?.pause()
                quickPlayer?.stop()

                quickPlayer = null
                // Tracking stops on the analytics manager returned by getOrCreate for the
                // application, the same one startQuickPlayContent initialized.
                val analyticsManager = QuickPlayAnalyticsManager.getOrCreate(MyApplication.instance)
                analyticsManager.stopTracking()

                quickPlayBuilder?.release()
                quickPlayBuilder = null

                // The listener is cleared so a late authorization result no longer calls into this
                // released instance.
                authorizer?.listener = null
                authorizer = null

                Log.d(TAG, "\u2705 QuickPlay cleanup complete: $playerId")
            } else {
                player?.let { p ->
                    Log.d(TAG, "\uD83D\uDED1 Stopping regular ExoPlayer: $playerId")

                    // Release ads manager first
                    adsManager?.disposeAds()
                    adsManager = null
                    adsEnabled = false
                    contentWithAds = false

                    // Stop playback
                    p.stop()
                    p.clearMediaItems()
                    p.removeListener(exoListener)
                    p.release()
                    player = null

                    Log.d(TAG, "ExoPlayer cleanup complete: $playerId")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error during player disposal: ${e.message}")
            e.printStackTrace()
        }

        // Views are only dereferenced here, and the stored state for playerId is cleared last.
        playerView = null
        fullscreenButton = null
        subtitleButton = null
        volumeButton = null
        container = null
        NativeVideoPlayerState.clearState(playerId)
    }

    /**
     * Stops playback without releasing anything, so playWithConfig can load again on the same
     * players. On the QuickPlay path, both the composable player and its raw ExoPlayer are
     * stopped.
     */
    fun stopPlayback() {
        // Stop updates & timers that push events
        stopPositionUpdatesNow()
        NativeVideoPlayerState.stopLivestreamTimer(playerId)

        if (useQuickPlay && quickPlayer != null) {
            quickPlayer?.pause()
            quickPlayer?.stop()

            val exo = quickPlayer?.rawPlayer as? ExoPlayer
            exo?.stop()
        } else {
            player?.stop()
        }
    }

    fun pause() {
        // Recorded before pausing, so onResume resumes only what was actually playing.
        wasPlayingBeforePause = activePlayer?.isPlaying == true
        if (useQuickPlay && quickPlayer != null) {
            quickPlayer?.pause()
            (quickPlayer?.rawPlayer as? ExoPlayer)?.pause()
        } else {
            player?.pause()
        }
        stopPositionUpdatesNow()
        if (adsEnabled) {
            adsManager?.pauseAds()
        }
        if (config?.videoType == "Livestream") {
            NativeVideoPlayerState.stopLivestreamTimer(playerId)
        }
        // The container becomes INVISIBLE, not GONE, so it keeps its layout space while paused.
        container?.post {
            container?.visibility = View.INVISIBLE
        }
    }

    fun play() {
        // With a config, playback goes through checkPipThenRun first. It may resume 2000 ms later
        // and seek to a positive PiP position. Without a config, only player is told to play.
        config?.let { cfg ->
            checkPipThenRun(cfg.streamUrl) { wasInPip, pipPosition ->
                if (wasInPip && pipPosition > 0) {
                    activePlayer?.seekTo(pipPosition)
                }
                quickPlayer?.play()
                // Setting playWhenReady on the raw player as well as calling quickPlayer.play
                // covers both the QuickPlay and regular paths, since quickPlayer is null on the
                // regular one.
                activePlayer?.playWhenReady = true
                container?.post {
                    container?.visibility = View.VISIBLE
                    container?.alpha = 1f
                }
                restartPositionUpdates()
            }
            return
        }

        player?.playWhenReady = true
        container?.post {
            container?.visibility = View.VISIBLE
            container?.alpha = 1f
        }
        restartPositionUpdates()
    }

    fun hasContentWithAds(): Boolean = adsEnabled && contentWithAds

    /** Whether an ad of this player's ads manager is playing now. */
    fun hasAdsAndFlag(): Boolean = adsEnabled && adPlaying

    fun getView(): FrameLayout? = container

    /**
     * Channel calls are posted to the UI thread, because Flutter platform channels must be used
     * from the main thread, while some callers, such as the authorization listener, may run
     * elsewhere.
     */
    private fun dispatchEvent(method: String, args: Map<String, Any?>) {
        activity.runOnUiThread {
            channel.invokeMethod(method, args)
        }
    }

    private fun updateSubtitleAlpha() {
        // The stored enabled flag drives the button's alpha: 0.8 when subtitles are on and 0.5
        // when they are off.
        subtitleButton?.alpha = if (NativeVideoPlayerState.areSubtitlesEnabled(playerId)) 0.8f else 0.5f
    }

    /**
     * Cycles through the stored tracks and then switches subtitles off. For example, with tracks
     * A, B and C: off gives A, A gives B, B gives C, and C turns subtitles off.
     */
    fun toggleSubtitles() {
        var tracks = subtitleTrackList

        // QuickPlay: if tracks not ready yet, try to detect them
        if (tracks.isEmpty() && useQuickPlay) {
            Log.d(TAG, "QuickPlay: No tracks available, attempting to detect...")
            detectSubtitleTracks()
            tracks = subtitleTrackList

            if (tracks.isEmpty()) {
                Log.d(TAG, "QuickPlay: Still no subtitle tracks available")
                mainHandler.post {
                    try {
                        channel.invokeMethod(
                            "onSubtitleMessage",
                            mapOf(
                                "playerId" to playerId,
                                "message" to "Subtitles not yet available, please try again"
                            )
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "Error sending subtitle message: ${e.message}")
                    }
                }
                return
            }
        }

        if (tracks.isEmpty()) {
            Log.d(TAG, "No subtitle tracks available to toggle")
            return
        }

        val current = NativeVideoPlayerState.getCurrentSubtitleTrack(playerId)
        val enabled = NativeVideoPlayerState.areSubtitlesEnabled(playerId)

        Log.d(TAG, "Toggle subtitles - Current: $current, Enabled: $enabled")

        if (!enabled || current == null) {
            selectSubtitleTrack(tracks.first().id)
        } else {
            // A stored id that is not in the list gives -1. Since -1 < size - 1, this selects
            // tracks[0], so a stale choice restarts the cycle.
            val idx = tracks.indexOfFirst { it.id == current }
            if (idx < tracks.size - 1) {
                selectSubtitleTrack(tracks[idx + 1].id)
            } else {
                disableSubtitles()
            }
        }
    }

    fun setVolume(volume: Float) {
        activePlayer?.volume = volume
    }

    private fun setVolumeIcon(muted: Boolean) {
        volumeButton?.setImageResource(
            if (muted) DrawableIds.ic_volume_mute else DrawableIds.ic_volume_on
        )
    }

    fun setMuted(muted: Boolean) {
        // Mute is all or nothing: volume 0 or 1. Any level set through setVolume is replaced. The
        // icon is updated even when there is no player.
        val v = if (muted) 0f else 1f
        if (useQuickPlay && quickPlayer != null) {
            (quickPlayer?.rawPlayer as? ExoPlayer)?.volume = v
        } else {
            player?.volume = v
        }
        setVolumeIcon(muted)
    }

    fun toggleMute() {
        // The flipped value is stored in the session state first, so lifecycle resume and
        // STATE_READY apply the same value later.
        val nowMuted = !NativeVideoPlayerState.isSessionMuted(playerId)
        NativeVideoPlayerState.setSessionMutedForPlayer(playerId, nowMuted)
        setMuted(nowMuted)

        // Also apply the volume to the player shown in the view while ads are set up
        if (adsManager != null) {
            val adVolume = if (nowMuted) 0f else 1f
            (playerView?.player as? ExoPlayer)?.volume = adVolume
        }
    }

    fun setSubtitleUrl(url: String?) {
        // A null URL turns subtitles off. Any other value reloads the item with that subtitle
        // through setExternalSubtitle.
        if (url == null) {
            disableSubtitles()
        } else {
            setExternalSubtitle(url)
        }
    }

    fun setPipMode(inPip: Boolean) {
        isInPip = inPip
        // The controller is off in PiP, because the PiP window has no room for it and taps are
        // handled by the system.
        playerView?.useController = !inPip
        postFullscreenUpdate()
        // This rule differs from updateSubtitleButtonVisibility: outside PiP the button shows
        // whenever tracks are stored, whatever the QuickPlay or ad state.
        subtitleButton?.visibility = if (inPip || subtitleTrackList.isEmpty()) View.GONE else View.VISIBLE
        volumeButton?.visibility = if (inPip) View.GONE else View.VISIBLE
        if (!inPip) setVolumeIcon(NativeVideoPlayerState.isSessionMuted(playerId))

        dispatchEvent("onPiPModeChanged", mapOf(
            "playerId" to playerId,
            "isInPiP" to inPip,
            "hasAds" to adsEnabled
        ))
    }

    fun seekTo(ms: Long) {
        activePlayer?.seekTo(ms)
    }

    fun setManager(manager: VideoPlayerManager) {
        this.manager = manager
    }

    /**
     * Does nothing after release. With a config it goes through checkPipThenRun like play, but
     * pipPosition is not applied, and only activePlayer's playWhenReady is set.
     */
    fun resumePlayer() {
        if (isReleased) return
        
        config?.let { cfg ->
            checkPipThenRun(cfg.streamUrl) { wasInPip, pipPosition ->
                container?.post {
                    container?.visibility = View.VISIBLE
                    container?.alpha = 1f
                }
                
                // Resume playback
                activePlayer?.playWhenReady = true
                
                restartPositionUpdates()
            }
            return
        }
        
        container?.post {
            container?.visibility = View.VISIBLE
            container?.alpha = 1f
        }
        
        // Resume playback
        player?.playWhenReady = true
        restartPositionUpdates()
    }

    /**
     * Runs on every transition to playing. Playback is always marked as started. The onVideoStart
     * event, and the livestream timer after it, are sent only when
     * NativeVideoPlayerState.isFullscreenNotDirect(playerId) is true.
     */
    private fun sendVideoStart() {
        try {
            NativeVideoPlayerState.markPlaybackStarted(playerId)
            if (NativeVideoPlayerState.isFullscreenNotDirect(playerId)) {
                Log.d(TAG, "Sending video start event for: $playerId")
                dispatchEvent("onVideoStart", mapOf(
                    "playerId" to playerId,
                    "videoType" to (config?.videoType ?: ""),
                    "streamUrl" to (config?.streamUrl ?: ""),
                    "contentName" to (config?.contentName ?: ""),
                    "onNowProgramTitle" to (config?.onNowProgramTitle ?: ""),
                    "onNextProgramTitle" to (config?.onNextProgramTitle ?: ""),
                    "onNowEndDate" to (config?.onNowEndDate ?: ""),
                    "onNextStartDate" to (config?.onNextStartDate ?: ""),
                    "hasAds" to adsEnabled,
                    "adType" to (adsManager?.getAdType() ?: "")
                ))
                NativeVideoPlayerState.markVideoStartEventSent(playerId)

                if (config?.videoType == "Livestream") {
                    startLivestreamTimer()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling video start: ${e.message}")
        }
    }

    /**
     * Sends at most one completion per playerId, guarded by isCompleted and markCompleted, and
     * none for livestreams. The livestream timer is stopped in both cases.
     */
    private fun sendVideoComplete() {
        try {
            if (config?.videoType != "Livestream") {
                if (!NativeVideoPlayerState.isCompleted(playerId)) {
                    Log.d(TAG, "Sending video complete event for: $playerId")
                    NativeVideoPlayerState.markCompleted(playerId)
                    dispatchEvent("onVideoComplete", mapOf(
                        "playerId" to playerId,
                        "videoType" to (config?.videoType ?: ""),
                        "streamUrl" to (config?.streamUrl ?: ""),
                        "contentName" to (config?.contentName ?: ""),
                        "duration" to (activePlayer?.duration ?: 0L),
                        "finalPosition" to (activePlayer?.currentPosition ?: 0L),
                        "onNowProgramTitle" to (config?.onNowProgramTitle ?: ""),
                        "onNextProgramTitle" to (config?.onNextProgramTitle ?: ""),
                        "onNowEndDate" to (config?.onNowEndDate ?: ""),
                        "onNextStartDate" to (config?.onNextStartDate ?: ""),
                        "hasAds" to adsEnabled
                    ))
                }
            } else {
                Log.d(TAG, "Skipping video complete event for livestream: $playerId")
            }
            NativeVideoPlayerState.stopLivestreamTimer(playerId)
        } catch (e: Exception) {
            Log.e(TAG, "Error handling video completion: ${e.message}")
        }
    }

    private fun startLivestreamTimer() {
        try {
            Log.d(TAG, "Starting livestream interval timer for: $playerId")
            // The callback reads config and the position at each tick, not when the timer starts.
            // intervalCount carries the wall-clock time in milliseconds, not a count.
            NativeVideoPlayerState.startLivestreamTimer(playerId) {
                Log.d(TAG, "Sending livestream interval event for: $playerId")
                dispatchEvent("onLivestreamInterval", mapOf(
                    "playerId" to playerId,
                    "videoType" to "Livestream",
                    "streamUrl" to (config?.streamUrl ?: ""),
                    "contentName" to (config?.contentName ?: ""),
                    "currentPosition" to (activePlayer?.currentPosition ?: 0L),
                    "intervalCount" to System.currentTimeMillis(),
                    "onNowProgramTitle" to (config?.onNowProgramTitle ?: ""),
                    "onNextProgramTitle" to (config?.onNextProgramTitle ?: ""),
                    "onNowEndDate" to (config?.onNowEndDate ?: ""),
                    "onNextStartDate" to (config?.onNextStartDate ?: ""),
                    "hasAds" to adsEnabled
                ))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error starting livestream timer: ${e.message}")
        }
    }

    /**
     * Opens fullscreen directly, hiding the embedded container.
     */
    private fun launchDirectFullscreen() {
        // Unlike enterFullscreen, this marks the state as direct, hides the container with GONE,
        // passes config.autoPlay on, and reports onFullscreenLaunched.
        val cfg = config ?: return
        Log.d(TAG, "=========== LAUNCHING DIRECT FULLSCREEN ===========")

        // Get current player (QuickPlay or ExoPlayer)
        val currentExoPlayer = if (useQuickPlay && quickPlayer != null) {
            (quickPlayer?.rawPlayer as? ExoPlayer)
        } else {
            player
        }

        val position = currentExoPlayer?.currentPosition ?: 0L
        val playing = currentExoPlayer?.isPlaying ?: false

        Log.d(TAG, "Position: $position, Playing: $playing")
        
        // Save state to native storage before leaving the embedded view
        currentExoPlayer?.let {
            NativeVideoPlayerState.saveState(playerId, it, cfg)
            NativeVideoPlayerState.updatePlayback(playerId, position, playing)
            NativeVideoPlayerState.setInFullscreen(playerId, true)
            NativeVideoPlayerState.setDirectFullscreen(playerId, true)
        }
        
        // Stop position updates of the embedded player
        stopPositionUpdatesNow()

        container?.visibility = View.GONE

        val fullscreenIntent = Intent(activity, FullScreenVideoActivity::class.java).apply {
            putExtra("playerId", playerId)
            putExtra("autoPlay", cfg.autoPlay)
            putExtra("isDirectFullscreen", true)
        }
        activity.startActivity(fullscreenIntent)

        dispatchEvent("onFullscreenLaunched", mapOf(
            "playerId" to playerId,
            "isDirectFullscreen" to true,
            "hasAds" to adsEnabled
        ))
    }

    fun exitFullscreen() {
        // Needs saved state for playerId, otherwise it does nothing. The saved position is
        // restored, then the stored mute and subtitle preferences are applied again, and the
        // position loop restarts.
        val saved = NativeVideoPlayerState.getPlayerState(playerId) ?: return

        container?.visibility = View.VISIBLE
        container?.alpha = 1f

        // Get the QuickPlay ExoPlayer
        val currentExoPlayer = if (useQuickPlay && quickPlayer != null) {
            (quickPlayer?.rawPlayer as? ExoPlayer)
        } else {
            player
        }

        val pos = saved.currentPosition
        
        // Resume playback first
        if (useQuickPlay && quickPlayer != null) {
            quickPlayer?.play()
            currentExoPlayer?.playWhenReady = true
            
            // Only seek if we have a valid saved position (> 0)
            if (pos > 0) {
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!isReleased) {
                        Log.d(TAG, "QuickPlay resumeFromFullscreen: seeking to $pos ms")
                        currentExoPlayer?.seekTo(pos)
                    }
                }, 400)
            }
        } else {
            // For non-QuickPlay players, seek first then play
            currentExoPlayer?.let {
                it.seekTo(pos)
                it.playWhenReady = true
            }
        }

        setMuted(NativeVideoPlayerState.isSessionMuted(playerId))
        currentExoPlayer?.let { applyStoredSubtitlePreference(it) }
        updateSubtitleAlpha()
        restartPositionUpdates()
        
        // Clear fullscreen state
        NativeVideoPlayerState.setInFullscreen(playerId, false)
        NativeVideoPlayerState.setDirectFullscreen(playerId, false)

        dispatchEvent("onFullscreenExit", mapOf(
            "playerId" to playerId,
            "isManual" to true,
            "position" to saved.currentPosition
        ))

        dispatchEvent("onReturnedFromFullscreen", mapOf(
            "playerId" to playerId,
            "position" to saved.currentPosition,
            "autoPlay" to true,
            "hasAds" to adsEnabled
        ))
    }

    // Detects the same video in the current activity's PiP, the manager's PiP or fullscreen PiP
    private fun checkPipThenRun(url: String?, cont: (Boolean, Long) -> Unit) {
        // A match can come from three places: this activity being in PiP, the manager's PiP player
        // showing the same URL, or a fullscreen PiP whose stored config has the same stream URL.
        // Each match overwrites finalPosition, so the last one found wins.
        Log.d("CustomVideoPlayer", "Checking for same video in PiP: $url")

        // Check whether the current activity is in PiP mode first
        var handled = false
        var finalPosition: Long = 0L
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isInPictureInPictureMode) {
            Log.d("CustomVideoPlayer", "DETECTED: Activity is in PiP mode")
            handled = true
            // getCurrentPosition reads the active player, QuickPlay or ExoPlayer, and yields 0
            // when there is none.
            finalPosition = getCurrentPosition()  // Get position from current player instance

            try {
                activity.moveTaskToBack(false)
                Log.d("CustomVideoPlayer", "Moved PiP to background")
            } catch (e: Exception) {
                Log.e("CustomVideoPlayer", "Failed to move PiP: ${e.message}")
            }
        }

        VideoPlayerManager.callOnInstance { manager ->
            val status = manager.getStatus()
            val pipId = status["pipPlayerId"] as? String
            val fsId  = status["fullscreenPiPPlayerId"] as? String
            val pipUrl = status["pipVideoUrl"] as? String
            // A missing status entry, or one that is not a Long, such as a boxed Int, gives
            // position 0.
            val pipPos = status["pipVideoPosition"] as? Long ?: 0L

            // Same-process PiP match (manager holds the instance)
            if (pipId != null && pipId != "none" && pipUrl == url) {
                Log.d("CustomVideoPlayer", "FOUND: Same video in regular PiP")
                handled = true
                finalPosition = pipPos
            }

            // Same-process fullscreen PiP match
            if (fsId != null && fsId != "none") {
                val fullscreenState = NativeVideoPlayerState.getPlayerState(fsId)
                val fsUrl = fullscreenState?.config?.streamUrl
                if (fsUrl == url) {
                    Log.d("CustomVideoPlayer", "FOUND: Same video in fullscreen PiP")
                    handled = true

                    // Get current position from fullscreen activity
                    try {
                        // The fullscreen activity map is read from VideoPlayerManager by
                        // reflection. If that fails, the manager's PiP position is used instead.
                        val field = VideoPlayerManager::class.java.getDeclaredField("fullscreenActivities")
                        field.isAccessible = true
                        val fullscreenActivities = field.get(manager) as Map<String, FullScreenVideoActivity>
                        val fullscreenActivity = fullscreenActivities[fsId]
                        if (fullscreenActivity != null) {
                            finalPosition = fullscreenActivity.getCurrentPosition()
                            Log.d("CustomVideoPlayer", "Got position from fullscreen activity: $finalPosition")
                        }
                    } catch (e: Exception) {
                        Log.w("CustomVideoPlayer", "Couldn't get position from fullscreen activity: ${e.message}")
                        finalPosition = pipPos
                    }
                }
            }
        }

        // After a match, both close broadcasts and closePiP are sent, and the continuation runs
        // 2000 ms later with true and the position found. Without a match, it runs at once with
        // false and 0.
        if (handled) {
            // Close the fullscreen activities and the fullscreen PiP
            try {
                // Broadcast to close all fullscreen activities
                val killIntent = Intent("KILL_ALL_FULLSCREEN_ACTIVITIES")
                activity.sendBroadcast(killIntent)

                // Close fullscreen PiP activities only
                val broadcastIntent = Intent("CLOSE_FULLSCREEN_PIP")
                activity.sendBroadcast(broadcastIntent)
            } catch (e: Exception) {
                Log.e("CustomVideoPlayer", "Error sending closure broadcasts: ${e.message}")
            }

            VideoPlayerManager.callOnInstance { manager ->
                try {
                    // closePiP expects a channel result. NoOpResult discards the reply because
                    // nothing here reads it.
                    manager.closePiP(NoOpResult())
                } catch (e: Exception) {
                    Log.e("CustomVideoPlayer", "Error calling manager closure: ${e.message}")
                }
            }

            Handler(Looper.getMainLooper()).postDelayed({
                cont(true, finalPosition)
            }, 2000)
        } else {
            cont(false, 0L)
        }
    }

    // MethodChannel.Result that ignores every reply.
    private class NoOpResult : MethodChannel.Result {
        override fun success(result: Any?) {}
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }

    /**
     * ExoPlayer listener driving ad state, position updates and events.
     */
    private val exoListener = object : androidx.media3.common.Player.Listener {
        // Called for the ad player, the regular player and the QuickPlay raw ExoPlayer alike. It
        // keeps the screen on only while playing, and it starts or stops the position loop and the
        // ad manager's pause and resume.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            Log.d(TAG, "onIsPlayingChanged: $playerId, isPlaying: $isPlaying")
            
            playerView?.keepScreenOn = isPlaying
            
            // Keep ad state management
            if (adsEnabled && adsManager != null) {
                if (isPlaying) {
                    adsManager?.resumeAds()
                } else {
                    adsManager?.pauseAds()
                }
            }
            
            if (isPlaying) {
                sendVideoStart()
                restartPositionUpdates() // start pushing updates
                // Without ads, the first real playback marks content as started, in case
                // STATE_READY has not yet done so.
                if (!adsEnabled && !contentStarted) {
                    contentStarted = true
                    postFullscreenUpdate()
                }
            } else {
                // Pausing stops the position push, and for livestreams also the interval timer,
                // which only sendVideoStart starts again.
                stopPositionUpdatesNow() // stop updates when paused/stopped
                if (config?.videoType == "Livestream") {
                    NativeVideoPlayerState.stopLivestreamTimer(playerId)
                }
            }
            
            dispatchEvent("onPlayingChanged", mapOf("playerId" to playerId, "isPlaying" to isPlaying))
            
            // Update state
            activePlayer?.let { p ->
                NativeVideoPlayerState.updatePlayback(playerId, p.currentPosition, p.isPlaying)
            }
        }

        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                androidx.media3.common.Player.STATE_READY -> {
                    Log.d(TAG, "Player STATE_READY for: $playerId")
                    // Every STATE_READY, including after a seek or rebuffer, applies mute and
                    // subtitle preferences again and restarts the position loop.
                    contentStarted = true
                    postFullscreenUpdate()
                    setMuted(NativeVideoPlayerState.isSessionMuted(playerId))
                    activePlayer?.let { applyStoredSubtitlePreference(it) }
                    if (config?.videoType == "Livestream") {
                        // On livestreams, text tracks can appear late, so captions and detection
                        // run 1000 ms after ready, and the first subtitle is chosen 2000 ms after
                        // it.
                        Handler(Looper.getMainLooper()).postDelayed({
                            applyLivestreamCaptions()
                            detectSubtitleTracks()
                        }, 1000)
                    } else {
                        detectSubtitleTracks()
                    }

                    restartPositionUpdates() // start periodic updates when ready

                    // External subtitles are applied only to non-livestream content with a
                    // non-empty URL, once: the item they give comes back here ready.
                    config?.subtitleUrl?.let { sub ->
                        if (sub.isNotEmpty() && config?.videoType != "Livestream" &&
                            activePlayer?.currentMediaItem?.localConfiguration?.subtitleConfigurations.isNullOrEmpty()) setExternalSubtitle(sub)
                    }
                    if (NativeVideoPlayerState.areSubtitlesEnabled(playerId)) {
                        if (config?.videoType == "Livestream") {
                            Handler(Looper.getMainLooper()).postDelayed({ selectFirstSubtitle() }, 2000)
                        } else {
                            selectFirstSubtitle()
                        }
                    }
                    // Direct fullscreen follows 300 ms after STATE_READY and is skipped once
                    // released, or once this config's player is or was in fullscreen, as a seek or
                    // rebuffer brings STATE_READY again.
                    config?.let { cfg ->
                        if (cfg.fullscreen) Handler(Looper.getMainLooper()).postDelayed({
                            val fullscreenState = NativeVideoPlayerState.getPlayerState(playerId)
                            if (!isReleased && fullscreenState?.isInFullscreen != true && fullscreenState?.wasInFullscreen != true) launchDirectFullscreen()
                        }, 300)
                    }
                }
                // End of stream stops the loop, sends the completion event once for non-live
                // content, and always sends onCompleted.
                androidx.media3.common.Player.STATE_ENDED -> {
                    Log.d(TAG, "Player STATE_ENDED for: $playerId")
                    stopPositionUpdatesNow() // stop updates on end
                    sendVideoComplete()
                    dispatchEvent("onCompleted", mapOf("playerId" to playerId))
                }
                androidx.media3.common.Player.STATE_BUFFERING -> {
                    dispatchEvent("onBuffering", mapOf("playerId" to playerId))
                }
            }

            // Playback state is stored after every state change, so fullscreen and PiP read a
            // current position.
            activePlayer?.let { p ->
                NativeVideoPlayerState.updatePlayback(playerId, p.currentPosition, p.isPlaying)
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            super.onTracksChanged(tracks)
            
            // Special handling for livestream captions
            if (config?.videoType == "Livestream") {
                Handler(Looper.getMainLooper()).postDelayed({
                    detectSubtitleTracks()
                    updateSubtitleButtonVisibility()
                }, 1000)
            } else {
                detectSubtitleTracks()
                updateSubtitleButtonVisibility()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.e(TAG, "Player error for $playerId: ${error.message}")
            stopPositionUpdatesNow()

            // Only without ads is content marked as started after an error, which shows the
            // fullscreen button. The error itself is always reported to the channel.
            if (!adsEnabled) {
                contentStarted = true
                postFullscreenUpdate()
            }

            NativeVideoPlayerState.stopLivestreamTimer(playerId)
            dispatchEvent("onError", mapOf(
                "playerId" to playerId,
                "error" to (error.message ?: "Unknown error")
            ))
        }

    }

    // Helper property to get the active player (QuickPlay or regular)
    private val activePlayer: ExoPlayer?
        get() {
            // Chooses the QuickPlay raw ExoPlayer only once quickPlayer exists. Before that,
            // including during a pre-roll, it returns player.
            return if (useQuickPlay && quickPlayer != null) {
                quickPlayer?.rawPlayer as? ExoPlayer
            } else {
                player
            }
        }

    /**
     * Rebuilds the stored track list from scratch from the active player's text groups. An empty
     * or missing player stores an empty list.
     */
    fun detectSubtitleTracks() {
        val tracks = mutableListOf<SubtitleTrack>()

        // Get tracks from active player (QuickPlay or regular)
        activePlayer?.currentTracks?.let { trackGroups ->
            for (groupIndex in 0 until trackGroups.groups.size) {
                trackGroups.groups[groupIndex].let { group ->
                    if (group.type == C.TRACK_TYPE_TEXT) {
                        for (i in 0 until group.length) {
                            val format = group.getTrackFormat(i)
                            // The id encodes the group and track indices, for example track_2_1.
                            // selectSubtitleTrack parses it back, so this format and that parser
                            // must stay in step.
                            val trackId = "track_${groupIndex}_${i}"
                            val language = format.language ?: "und"

                            // Better label handling for embedded captions
                            val label = when {
                                format.label != null -> format.label!!
                                format.sampleMimeType?.contains("cea") == true -> "CC${i + 1}"
                                language != "und" -> language.uppercase()
                                else -> "Track ${i + 1}"
                            }

                            val isEmbedded = format.sampleMimeType?.let {
                                it.contains("cea") ||
                                        it.contains("608") ||
                                        it.contains("708") ||
                                        it == "application/cea-608" ||
                                        it == "application/cea-708"
                            } ?: false

                            // isDefault marks index 0 of each text group, not the track the
                            // player actually chose.
                            tracks.add(SubtitleTrack(
                                id = trackId,
                                url = "",
                                language = language,
                                label = label,
                                mimeType = format.sampleMimeType ?: MimeTypes.TEXT_VTT,
                                isDefault = i == 0,
                                isEmbedded = true
                            ))

                            Log.d(TAG, "Found track $trackId: $label, mimeType: ${format.sampleMimeType}, embedded: $isEmbedded")
                        }
                    }
                }
            }
        }

        NativeVideoPlayerState.setAvailableSubtitles(playerId, tracks)
        Log.d(TAG, "Detected ${tracks.size} subtitle tracks for $playerId")

        // On livestreams with subtitles enabled, the first track is selected again 500 ms after
        // each detection that finds tracks.
        if (tracks.isNotEmpty()) {
            if (config?.videoType == "Livestream") {
                if (NativeVideoPlayerState.areSubtitlesEnabled(playerId)) {
                    Handler(Looper.getMainLooper()).postDelayed({ selectFirstSubtitle() }, 500)
                }
            }
        }
    }

    private fun selectFirstSubtitle() {
        subtitleTrackList.let { tracks ->
            if (tracks.isNotEmpty()) {
                selectSubtitleTrack(tracks.first().id)
            }
        }
    }

    /**
     * Embedded ids must have the form track_g_i. An id that is unknown is ignored, but an id that
     * fails to parse is still recorded as chosen.
     */
    fun selectSubtitleTrack(trackId: String) {
        try {
            val tracks = subtitleTrackList
            val track = tracks.find { it.id == trackId }

            if (track == null) {
                Log.e(TAG, "Subtitle track not found: $trackId")
                return
            }

            Log.d(TAG, "Enabling track: ${track.label} (${track.mimeType})")

            if (track.isEmbedded) {
                val parts = trackId.removePrefix("track_").split("_")
                if (parts.size == 2) {
                    val groupIndex = parts[0].toIntOrNull()
                    val trackIndex = parts[1].toIntOrNull()

                    if (groupIndex != null && trackIndex != null) {
                        // The parameters enable text in general and prefer English or undetermined
                        // tracks. They set no override for the given group and index, so the
                        // player picks by preference while the chosen id is only stored.
                        activePlayer?.let { exoPlayer ->
                            exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters
                                .buildUpon()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                .setSelectUndeterminedTextLanguage(true)
                                .setIgnoredTextSelectionFlags(0)
                                .setPreferredTextLanguages("en", "und", "")
                                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                                .build()

                            Log.d(TAG, "Track selection parameters applied")

                            // After 500 ms the choice is verified and, if no text group is
                            // selected, applied again once. QuickPlay and livestreams also get
                            // three more attempts at 1, 2 and 3 seconds.
                            mainHandler.postDelayed({
                                if (NativeVideoPlayerState.areSubtitlesEnabled(playerId)) {
                                    verifyTextTrackEnabled(trackId, track, exoPlayer)
                                }
                            }, 500)

                            // Extra QuickPlay/Livestream retries
                            if (useQuickPlay || config?.videoType == "Livestream") {
                                listOf(1000L, 2000L, 3000L).forEach { ms ->
                                    mainHandler.postDelayed({
                                        if (!isReleased && NativeVideoPlayerState.areSubtitlesEnabled(playerId)) {
                                            applyTextTrackParams(exoPlayer)
                                        }
                                    }, ms)
                                }
                            }

                            Log.d(TAG, "Enabled embedded subtitle track: ${track.label}")
                        } ?: Log.e(TAG, "Player is null, cannot enable track")
                    }
                }
            }

            NativeVideoPlayerState.setSubtitleTrack(playerId, trackId, true)
            updateSubtitleAlpha()

        } catch (e: Exception) {
            Log.e(TAG, "Error enabling subtitle track: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Passes if any text group is selected, not necessarily the requested one. The track and
     * trackId parameters do not change the outcome.
     */
    private fun verifyTextTrackEnabled(trackId: String, track: SubtitleTrack, exoPlayer: ExoPlayer) {
        try {
            val currentTracks = exoPlayer.currentTracks
            for (groupIndex in 0 until currentTracks.groups.size) {
                val group = currentTracks.groups[groupIndex]
                if (group.type == C.TRACK_TYPE_TEXT && group.isSelected) {
                    Log.d(TAG, "Text track IS enabled in group $groupIndex")
                    Log.d(TAG, "Captions successfully enabled")
                    return
                }
            }
            Log.w(TAG, "Text track NOT enabled, retrying...")
            applyTextTrackParams(exoPlayer)
        } catch (e: Exception) {
            Log.e(TAG, "Error verifying track: ${e.message}")
        }
    }

    /**
     * Repeats the enabling parameters of selectSubtitleTrack without the empty language entry. It
     * only changes preferences and does not select a specific track.
     */
    private fun applyTextTrackParams(exoPlayer: ExoPlayer) {
        try {
            exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setSelectUndeterminedTextLanguage(true)
                .setPreferredTextLanguages("en", "und")
                .setIgnoredTextSelectionFlags(0)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .build()
            Log.d(TAG, "Force applied text track parameters")
        } catch (e: Exception) {
            Log.e(TAG, "Error forcing text tracks: ${e.message}")
        }
    }

    fun disableSubtitles() {
        try {
            // Only the text track type is disabled, so earlier language preferences remain for the
            // next enable. The stored choice becomes null and disabled.
            activePlayer?.let { exoPlayer ->
                exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
            }

            NativeVideoPlayerState.setSubtitleTrack(playerId, null, false)
            updateSubtitleAlpha()

            Log.d(TAG, "Disabled subtitles for $playerId")
        } catch (e: Exception) {
            Log.e(TAG, "Error disabling subtitles: ${e.message}")
        }
    }

    /**
     * Read from NativeVideoPlayerState on every access, so it always reflects the last detection
     * or external subtitle added.
     */
    private val subtitleTrackList: List<SubtitleTrack>
        get() = NativeVideoPlayerState.getAvailableSubtitles(playerId)

    /**
     * Reads the QuickPlay or regular player, and gives 0 when neither exists.
     */
    fun getCurrentPosition(): Long = activePlayer?.currentPosition ?: 0L

    companion object {
        private const val TAG = "CustomVideoPlayer"
    }


}
