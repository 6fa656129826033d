/*
 * Bridges a Flutter method channel named "chartbeat" to the static Chartbeat Tracker. Dart calls
 * arrive in onMethodCall, which sends each method name to one handler, and each handler answers
 * with success(true) or result.error with its own error code. onAttachedToEngine must run first,
 * because it creates the channel and stores the application context that setupTracker and
 * trackView need. trackView stores the view id in currentViewId and userLeftView later sends it,
 * so userLeftView sends "" if no view was tracked. Nothing here checks that setupTracker ran
 * before the other calls.
 */
package com.news.graytv

import android.content.Context
import com.chartbeat.androidsdk.Tracker
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Chartbeat Plugin for Flutter (Android)
 * 
 * Native Flutter plugin that tracks views using the Chartbeat Android SDK.
 * 
 * ## Features
 * 
 * - Native Chartbeat SDK integration
 * - Application context management
 * - View tracking with metadata
 * - User interaction tracking
 * - User left view tracking
 * - Pause tracker functionality
 * - Error reporting back to Dart
 */
@Instrumented
class ChartbeatPlugin: FlutterPlugin, MethodCallHandler {
    /**
     * Created in onAttachedToEngine; because it is lateinit, onDetachedFromEngine would throw
     * UninitializedPropertyAccessException if it ran before attach.
     */
    private lateinit var channel: MethodChannel
    /**
     * Null before attach and after detach. Only setupTracker and trackView read it, and they
     * answer NO_CONTEXT while it is null.
     */
    private var context: Context? = null
    // Store current viewId for userLeftView (needs to match the one passed to trackView)
    // Using @Volatile ensures visibility across threads
    @Volatile
    private var currentViewId: String = ""
    
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The name must match the channel name used on the Dart side, or calls never arrive.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "chartbeat")
        channel.setMethodCallHandler(this)
        // Store application context to avoid memory leaks
        context = flutterPluginBinding.applicationContext
        LogInstrumentation.d("ChartbeatPlugin", "ChartbeatPlugin attached")
    }

    /**
     * An unknown method name gets notImplemented, which Dart sees as a MissingPluginException.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "setupTracker" -> setupTracker(call, result)
            "trackView" -> trackView(call, result)
            "userInteracted" -> userInteracted(result)
            "pauseTracker" -> pauseTracker(result)
            "userLeftView" -> userLeftView(result)
            else -> result.notImplemented()
        }
    }

    /**
     * The context is checked before the ids, so a call with no context and missing ids gets
     * NO_CONTEXT, not INVALID_ARGS.
     */
    private fun setupTracker(call: MethodCall, result: Result) {
        try {
            // Handle edge case: missing accountId and siteId
            val accountId = call.argument<String>("accountId") ?: ""
            val siteId = call.argument<String>("siteId") ?: ""
            // Copies the mutable field into a local so the null check smart-casts it, and a detach
            // after the check cannot null it mid-call.
            val context = context
            if (context == null) {
                LogInstrumentation.e("ChartbeatPlugin", "Application context is not available")
                result.error("NO_CONTEXT", "Application context is not available", null)
                return
            }
            // Handle edge case: Handle empty strings from Flutter
            // Validate inputs
            if (accountId.isBlank() || siteId.isBlank()) {
                LogInstrumentation.e("ChartbeatPlugin", "Invalid Chartbeat configuration")
                result.error(
                    "INVALID_ARGS",
                    "Chartbeat accountId or siteId is empty",
                    null
                )
                return
            }

            // Any exception from the SDK skips setUserAnonymous and success, and lands in the
            // catch as CONFIG_ERROR.
            Tracker.setupTracker(accountId, siteId, context)
            // Runs only after setupTracker returned, so the user is marked anonymous only on a
            // configured tracker.
            Tracker.setUserAnonymous()

            LogInstrumentation.d("ChartbeatPlugin", "Chartbeat tracker configured")
            result.success(true)
        } catch (e: Exception) {
            LogInstrumentation.e("ChartbeatPlugin", "Error configuring Chartbeat: ${e.message}")
            result.error("CONFIG_ERROR", "Failed to configure Chartbeat: ${e.message}", null)
        }
    }

    private fun trackView(call: MethodCall, result: Result) {
        try {
            val viewId = call.argument<String>("viewId") ?: ""
            // Assigned before any validation, so even a call later rejected with NO_CONTEXT or
            // INVALID_ARGS replaces the id userLeftView will send. Example: viewId "a" with title
            // "" returns INVALID_ARGS, yet currentViewId becomes "a".
            currentViewId = viewId
            val title = call.argument<String>("title") ?: ""
            // A missing list becomes empty and is still passed to setSections; authors at the next
            // line work the same way.
            val sections: List<String> = call.argument<List<String>>("sections") ?: emptyList()
            val authors: List<String> = call.argument<List<String>>("authors") ?: emptyList()
            val context = context
            if (context == null) {
                LogInstrumentation.e("ChartbeatPlugin", "Application context is not available")
                result.error("NO_CONTEXT", "Application context is not available", null)
                return
            }
            // isBlank also rejects whitespace-only values such as "  ", not just "".
            if (viewId.isBlank() || title.isBlank()) {
                LogInstrumentation.e("ChartbeatPlugin", "Invalid Chartbeat view data")
                result.error(
                    "INVALID_ARGS",
                    "Chartbeat viewId or title is empty",
                    null
                )
                return
            }
            // Track view with viewId and title
            Tracker.trackView(context, viewId, title)
            // Sections and authors are set only after trackView has returned for this view.
            Tracker.setSections(sections)
            Tracker.setAuthors(authors)
            LogInstrumentation.d("ChartbeatPlugin", "Chartbeat view tracked: $viewId")
            result.success(true)
        } catch (e: Exception) {
            LogInstrumentation.e("ChartbeatPlugin", "Error tracking Chartbeat view: ${e.message}")
            result.error("TRACK_VIEW_ERROR", "Failed to track Chartbeat view: ${e.message}", null)
        }
    }

    /**
     * Does not check context or setup; the call goes straight to the Tracker. Success is sent
     * before the log line.
     */
    private fun userInteracted(result: Result) {
        try {
            Tracker.userInteracted()
            result.success(true)
            LogInstrumentation.d("ChartbeatPlugin", "user interacted")
        } catch (e: Exception) {
            LogInstrumentation.e("ChartbeatPlugin", "Error sending userInteracted: ${e.message}")
            result.error("USER_INTERACTED_ERROR", "Failed to send userInteracted: ${e.message}", null)
        }
    }

    /**
     * Like userInteracted, this forwards straight to the Tracker with no context or setup check.
     */
    private fun pauseTracker(result: Result) {
        try {
            Tracker.pauseTracker()
            result.success(true)
            LogInstrumentation.d("ChartbeatPlugin", "tracker paused")
        } catch (e: Exception) {
            LogInstrumentation.e("ChartbeatPlugin", "Error pausing Chartbeat tracker: ${e.message}")
            result.error("PAUSE_TRACKER_ERROR", "Failed to pause Chartbeat tracker: ${e.message}", null)
        }
    }

    /**
     * Handle userLeftView command
     * 
     * Tracks the user leaving the current view.
     */
    private fun userLeftView(result: Result) {
        try {
            // Sends the id from the latest trackView call, or "" if trackView never ran.
            Tracker.userLeftView(currentViewId)
            result.success(true)
            LogInstrumentation.d("ChartbeatPlugin", "user left view")
        } catch (e: Exception) {
            LogInstrumentation.e("ChartbeatPlugin", "Error sending userLeftView: ${e.message}")
            result.error("USER_LEFT_VIEW_ERROR", "Failed to send userLeftView: ${e.message}", null)
        }
    }

    /**
     * Detaching drops the handler, so no further calls are dispatched, and clears context.
     * currentViewId is kept.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        context = null
        LogInstrumentation.d("ChartbeatPlugin", "ChartbeatPlugin detached")
    }
}
