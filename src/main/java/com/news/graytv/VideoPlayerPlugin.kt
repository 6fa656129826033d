/*
 * Bridges the Dart side's "flutter_video_player" method channel to the shared VideoPlayerManager,
 * turning each method name and its arguments into a manager call. Attaching to the engine creates
 * the channel. Attaching to an activity creates the manager with that channel. A full activity or
 * engine detach clears the manager, while a configuration change keeps it. Incoming calls first
 * handle Quickplay configuration, which needs no manager; every other method is rejected with
 * MANAGER_NOT_INITIALIZED until a manager exists. Most branches hand the Result to the manager and
 * leave the reply to it, and the companion's currentActivity is what the broadcast method sends
 * through.
 */
package com.news.graytv

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.annotation.NonNull
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Flutter plugin that forwards calls on the "flutter_video_player" channel
 * to the VideoPlayerManager singleton.
 */
@Instrumented
class VideoPlayerPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Assigned in onAttachedToEngine and read by both activity-attach callbacks, so those
     * callbacks depend on engine attachment having run first; otherwise reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    /**
     * Per-instance reference to the attached activity; unlike currentActivity it is not cleared on
     * a configuration-change detach, only in onDetachedFromActivity.
     */
    private var activity: Activity? = null
    private var applicationContext: Context? = null

    companion object {
        /**
         * Shared by every plugin instance and writable only inside this class. It is null between
         * a configuration-change detach and the reattach, and after a full detach, so
         * sendKillBroadcast sends nothing during those windows.
         */
        var currentActivity: Activity? = null
            private set
    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The name must match the MethodChannel name used on the Dart side, or calls never reach
        // onMethodCall.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_video_player")
        channel.setMethodCallHandler(this)
        applicationContext = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        // Unregistering the handler means later channel calls from Dart no longer reach
        // onMethodCall, which would otherwise look up the manager that is cleared next.
        channel.setMethodCallHandler(null)
        // Clear the singleton when plugin is detached
        VideoPlayerManager.clearSingleton()
        LogInstrumentation.d("VideoPlayerPlugin", "VideoPlayerPlugin detached, singleton cleared")
    }

    override fun onAttachedToActivity(@NonNull binding: ActivityPluginBinding) {
        activity = binding.activity
        currentActivity = binding.activity

        // Initialize the singleton manager
        activity?.let { act ->
            try {
                // A creation failure is only logged, so the manager stays absent. Every later call
                // except configureQuickplay is then answered with MANAGER_NOT_INITIALIZED, unless
                // a reattach creates the manager.
                VideoPlayerManager.getOrCreate(act, channel)
                LogInstrumentation.d("VideoPlayerPlugin", "VideoPlayerManager singleton initialized")
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerPlugin", "Error initializing VideoPlayerManager: ${e.message}")
            }
        }
    }

    /**
     * Only currentActivity is nulled; the activity field keeps the old reference until the
     * reattach overwrites it, and the manager is not touched, so it outlives the configuration
     * change.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        // Handle config changes without clearing singleton
        currentActivity = null
    }

    override fun onReattachedToActivityForConfigChanges(@NonNull binding: ActivityPluginBinding) {
        activity = binding.activity
        currentActivity = binding.activity

        // Re-create the singleton only if it does not exist anymore
        activity?.let { act ->
            if (!VideoPlayerManager.hasInstance()) {
                try {
                    // An existing manager is left as it is and does not receive the new activity;
                    // a manager is built here only if something cleared it in between, such as
                    // onDetachedFromEngine.
                    VideoPlayerManager.getOrCreate(act, channel)
                    LogInstrumentation.d("VideoPlayerPlugin", "VideoPlayerManager singleton re-initialized")
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerPlugin", "Error re-initializing VideoPlayerManager: ${e.message}")
                }
            }
        }
    }

    override fun onDetachedFromActivity() {
        // Clear the singleton when activity is completely detached
        VideoPlayerManager.clearSingleton()
        activity = null
        currentActivity = null

        LogInstrumentation.d("VideoPlayerPlugin", "VideoPlayerManager singleton cleared")
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        // Use the singleton instance
        val manager = VideoPlayerManager.getInstance()

        // Handle pre-manager methods first
        if (call.method == "configureQuickplay") {
            try {
                // Expects arguments shaped like {"quickplayConfig": {...}}. If arguments is not a
                // map, or the entry is missing or not a map, this yields null and the call gets an
                // INVALID_ARGS reply.
                val config = (call.arguments as? Map<*, *>)?.get("quickplayConfig") as? Map<*, *>
                if (config != null) {
                    // Apply configuration to QuickPlayConfigManager
                    val configMap = config.entries.associate { entry ->
                        entry.key.toString() to entry.value.toString()
                    }

                    // configMap holds every key and value stringified, so {"timeout": 30} arrives
                    // as "timeout" to "30". A null value becomes the text "null", and keys that
                    // stringify alike keep only the last entry.
                    QuickPlayConfigManager.applyConfig(configMap)

                    // Now that configuration is applied, we can safely initialize the QuickplayAuthorizationManager
                    MyApplication.instance.initAuthorizationManager()

                    LogInstrumentation.d("VideoPlayerPlugin", "Quickplay configured and QuickplayAuthorizationManager initialized")
                    result.success(true)
                } else {
                    result.error("INVALID_ARGS", "Invalid Quickplay configuration", null)
                }
            } catch (e: Exception) {
                // Any exception from applying the config or from initializing authorization ends
                // up here and is returned as CONFIG_ERROR with its message.
                LogInstrumentation.e("VideoPlayerPlugin", "Error configuring Quickplay: ${e.message}")
                result.error("CONFIG_ERROR", "Failed to configure Quickplay: ${e.message}", null)
            }
            // Returning here keeps configureQuickplay from falling through to the manager check
            // and the dispatch below.
            return
        }

        // All other methods require the manager
        if (manager == null) {
            LogInstrumentation.e("VideoPlayerPlugin", "VideoPlayerManager not initialized for method: ${call.method}")
            result.error("MANAGER_NOT_INITIALIZED", "VideoPlayerManager not available", null)
            return
        }

        // Each branch either answers result directly or passes it to a manager method, which then
        // owns the reply; method names not listed get notImplemented.
        when (call.method) {
            "initialize" -> {
                // A missing playerId is forwarded as an empty string rather than rejected here;
                // every player branch below follows the same pattern.
                val playerId = call.argument<String>("playerId") ?: ""
                manager.initPlayer(playerId, result)
            }

            "play" -> {
                // hasArgument checks only that the key is present, so a streamUrl sent as null
                // still takes this path and builds a config whose streamUrl is empty.
                if (call.hasArgument("streamUrl")) {
                    // This is a full play request with configuration
                    val playerId = call.argument<String>("playerId") ?: ""
                    // Missing fields fall back to defaults. subtitlesEnabled and showPiPButton
                    // default to true, the other flags to false and adType to "pre-roll". adUrl,
                    // subtitleUrl, contentId and catalogType stay null.
                    val config = VideoConfig(
                        streamUrl = call.argument<String>("streamUrl") ?: "",
                        adUrl = call.argument<String>("adUrl"),
                        autoPlay = call.argument<Boolean>("autoPlay") ?: false,
                        showAds = call.argument<Boolean>("showAds") ?: false,
                        adType = call.argument<String>("adType") ?: "pre-roll",
                        fullscreen = call.argument<Boolean>("fullscreen") ?: false,
                        videoType = call.argument<String>("videoType") ?: "",
                        contentName = call.argument<String>("contentName") ?: "",
                        onNowProgramTitle = call.argument<String>("onNowProgramTitle") ?: "",
                        onNextProgramTitle = call.argument<String>("onNextProgramTitle") ?: "",
                        onNowEndDate = call.argument<String>("onNowEndDate") ?: "",
                        onNextStartDate = call.argument<String>("onNextStartDate") ?: "",
                        callLetters = call.argument<String>("callLetters") ?: "",
                        subtitleUrl = call.argument<String>("subtitleUrl"),
                        subtitlesEnabled = call.argument<Boolean>("subtitlesEnabled") ?: true,
                        showPiPButton = call.argument<Boolean>("showPiPButton") ?: true,
                        useQuickPlay = call.argument<Boolean>("useQuickPlay") ?: false,
                        contentId = call.argument<String>("contentId"),
                        catalogType = call.argument<String>("catalogType")
                    )
                    manager.playVideo(playerId, config, result)
                } else {
                    // Without a stream URL, play the existing player
                    val playerId = call.argument<String>("playerId") ?: ""
                    manager.playPlayer(playerId, result)
                }
            }

            "stop" -> {
                val playerId = call.argument<String>("playerId") ?: ""
                manager.stopPlayer(playerId, result)
            }

            "pause" -> {
                val playerId = call.argument<String>("playerId") ?: ""
                manager.pausePlayer(playerId, result)
            }

            "getStatus" -> result.success(manager.getStatus())

            "setVolume" -> {
                val playerId = call.argument<String>("playerId") ?: ""
                // A missing volume defaults to full volume, 1.0. The Double is narrowed to Float,
                // so 0.5 becomes 0.5f.
                val volume = call.argument<Double>("volume") ?: 1.0
                manager.setVolume(playerId, volume.toFloat(), result)
            }

            "enterPiP" -> {
                val playerId = call.argument<String>("playerId") ?: ""
                manager.enterPictureInPicture(playerId, result)
            }

            "closePiP" -> manager.closePiP(result)

            "enterFullScreen" -> {
                val playerId = call.argument<String>("playerId") ?: ""
                manager.enterFullscreen(playerId, result)
            }

            "setSubtitles" -> {
                val playerId = call.argument<String>("playerId") ?: ""
                // subtitleUrl may be null, and that null is forwarded unchanged to
                // setSubtitleTrack.
                val subtitleUrl = call.argument<String>("subtitleUrl")
                manager.setSubtitleTrack(playerId, subtitleUrl, result)
            }

            "enableSubtitles" -> {
                val playerId = call.argument<String>("playerId") ?: ""
                // A missing enabled argument means enable, so a bare call turns subtitles on.
                val enable = call.argument<Boolean>("enabled") ?: true
                manager.enableSubtitles(playerId, enable, result)
            }

            "toggleSubtitles" -> {
                val playerId = call.argument<String>("playerId") ?: ""
                manager.toggleSubtitles(playerId, result)
            }

            "areSubtitlesEnabled" -> {
                val playerId = call.argument<String>("playerId") ?: ""
                manager.isSubtitlesEnabled(playerId, result)
            }

            "hasSubtitles" -> {
                val playerId = call.argument<String>("playerId") ?: ""
                manager.hasSubtitles(playerId, result)
            }

            "seekTo" -> {
                val playerId = call.argument<String>("playerId") ?: ""
                // The message codec delivers small integers as Integer and large ones as Long
                val position = call.argument<Number>("position")?.toLong() ?: 0L
                manager.seekPlayer(playerId, position, result)
            }

            "resumeFromPiP" -> {
                val playerId = call.argument<String>("playerId") ?: ""
                // The position is read as an Int and widened to Long, defaulting to 0 when absent.
                val position = call.argument<Int>("position")?.toLong() ?: 0L
                manager.resumeFromPiP(playerId, position, result)
            }

            "resumeLivestream" -> {
                val playerId = call.argument<String>("playerId") ?: ""
                manager.resumeLivestream(playerId, result)
            }

            "sendKillBroadcast" -> {
                // Three implicit broadcasts go out in a fixed order through the current activity.
                // If no activity is attached, none are sent and the call still replies true; only
                // an exception from sendBroadcast produces BROADCAST_ERROR.
                try {
                    // Broadcast that all fullscreen activities should close
                    currentActivity?.let { activity ->
                        activity.sendBroadcast(Intent("KILL_ALL_FULLSCREEN_ACTIVITIES"))

                        activity.sendBroadcast(Intent("NEW_VIDEO_STARTING"))

                        activity.sendBroadcast(Intent("CLOSE_FULLSCREEN_PIP"))

                        LogInstrumentation.d("VideoPlayerPlugin", "Kill broadcasts sent successfully")
                    }
                    result.success(true)
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerPlugin", "Error sending kill broadcast: ${e.message}")
                    result.error("BROADCAST_ERROR", "Failed to send kill broadcast: ${e.message}", null)
                }
            }

            "dispose" -> {
                val playerId = call.argument<String>("playerId") ?: ""
                manager.disposePlayer(playerId, result)
            }

            "skipAd" -> {
                val playerId = call.argument<String>("playerId") ?: ""
                LogInstrumentation.d("VideoPlayerPlugin", "Skip ad request for player: $playerId")
                manager.skipAd(playerId, result)
            }

            "isAdPlaying" -> {
                val playerId = call.argument<String>("playerId") ?: ""
                LogInstrumentation.d("VideoPlayerPlugin", "Check if ad is playing for player: $playerId")
                manager.checkAdStatus(playerId, result)
            }

            "exitFullScreen" -> {
                val playerId = call.argument<String>("playerId") ?: ""
                manager.exitFullscreen(playerId, result)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Goes through runOnInstance instead of getInstance, so this method has no null check of its
     * own; runOnInstance decides what happens when there is no manager.
     */
    fun setMuted(muted: Boolean) {
        VideoPlayerManager.runOnInstance { manager ->
            applyMutedState(muted, manager)
        }
    }

    private fun applyMutedState(muted: Boolean, manager: VideoPlayerManager) {
        manager.onPictureInPictureModeChanged(muted)
    }
}
