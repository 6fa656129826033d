package com.news.graytv

import android.content.Context
import android.util.Log
import android.view.View

import com.newrelic.agent.android.instrumentation.Instrumented

import io.flutter.plugin.platform.PlatformView

@Instrumented
internal class VideoPlayerPlatformView(
    private val context: Context,
    private val playerId: String
) : PlatformView {
    
    init {
        Log.d("VideoPlayerPlatformView", "Initializing platform view for playerId: $playerId")
    }
    
    /**
     * Initializers and init blocks run in declaration order, so this lookup runs between the two
     * init logs. It happens once, and a player registered later is only found by the retry in
     * getView.
     */
    private var container = VideoPlayerManager.callOnInstance { manager ->
        val player = manager.players[playerId]
        if (player != null) {
            Log.d("VideoPlayerPlatformView", "Found player for: $playerId")
            player.getView()
        } else {
            Log.w("VideoPlayerPlatformView", "Player not found for: $playerId")
            null
        }
    }?.also {
        // Ensure the container has proper tag for identification
        it.tag = "player_container_$playerId"
    }

    private var placeholderView: View? = null
    
    init {
        // Log container creation success/failure
        if (container != null) {
            Log.d("VideoPlayerPlatformView", "PlayerContainer successfully created for: $playerId")
        } else {
            Log.w("VideoPlayerPlatformView", "PlayerContainer is null for playerId: $playerId")
        }
    }

    override fun getView(): View? {
        // Each call with no container repeats the lookup and stores a found container. While the
        // player is still missing, the same placeholder is returned.
        return if (container != null) {
            Log.d("VideoPlayerPlatformView", "getView() returning container for: $playerId")
            container
        } else {
            Log.w("VideoPlayerPlatformView", "getView() returning null for playerId: $playerId")
            // Try to retry creating the player container one more time
            val retryContainer = VideoPlayerManager.callOnInstance { manager ->
                val player = manager.players[playerId]
                if (player != null) {
                    Log.d("VideoPlayerPlatformView", "Retry successful - found player for: $playerId")
                    player.getView()?.also {
                        it.tag = "player_container_$playerId"
                        container = it
                    }
                } else {
                    Log.w("VideoPlayerPlatformView", "Retry failed - player still not found for: $playerId")
                    // As a last resort, create a placeholder view
                    placeholderView ?: createPlaceholderView().also { placeholderView = it }
                }
            }
            retryContainer
        }
    }
    
    private fun createPlaceholderView(): View {
        Log.d("VideoPlayerPlatformView", "Creating placeholder view for: $playerId")
        val placeholder = android.widget.FrameLayout(context)
        placeholder.setBackgroundColor(android.graphics.Color.BLACK)
        placeholder.tag = "placeholder_$playerId"
        return placeholder
    }

    /**
     * Only the stored container has its tag cleared. The container itself stays
     * with its player in the manager.
     */
    override fun dispose() {
        Log.d("VideoPlayerPlatformView", "Disposing platform view for: $playerId")
        // Clean up the reference tag
        container?.tag = null
    }
}
