/*
 * Adds Player helpers that place its rendering view, together with the ad views of an ad-composed
 * player, into a caller's view group and take them out again, plus a reader for a DASH stream's
 * availability start time. Attaching first detaches the views from any current parent, then puts
 * the player view at index 0 and the ad views just above it. Failures while adding views abort
 * playback with error 539 and are logged rather than thrown. Every view helper does nothing when
 * the player has no playerView.
 */
package com.ixletor.vstb7.player

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.manifest.DashManifest
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.ad.AdComposedPlayer

internal const val PLAYER_EXTENSION_TAG = "PLAYER_EXTENSION_ADAPTER"

/**
 * Built on first use, so the platform factory is not touched until a helper logs something.
 */
val defaultLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(PLAYER_EXTENSION_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}

fun Player.attachRendererView(viewContainer: ViewGroup, rendererLayoutParams: ViewGroup.LayoutParams? = null) {
    // Fetched before detaching, and null when the player carries no ad views.
    val adRenderingViews = retrieveAdRenderingViews(this)

    playerView?.let { childView ->
        defaultLogger.trace { "Player view attach request for container $viewContainer" }

        // Android refuses to add a view that still has a parent, so the player view and its ad
        // views are removed from any old container first.
        detachPlayerViewFromCurrentParent()

        try {
            if (rendererLayoutParams != null) {
                // Index 0 puts the player view behind anything already in the container.
                viewContainer.addView(childView, 0, rendererLayoutParams)
            } else {
                viewContainer.addView(childView, 0)
            }
        } catch (exception: Exception) {
            // After aborting, the method still goes on to attach the ad views and set the gravity.
            abort(playbackError(539, "Error occurred while attaching the rendering View. $exception", exception))
            defaultLogger.error { "Failed to add view: $childView to parent: $viewContainer due to error: $exception" }
        }

        defaultLogger.trace { "Player view attached for container $viewContainer" }
        adRenderingViews?.let { attachAdRenderingViews(it, viewContainer, rendererLayoutParams, this) }
        (childView.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
    }
}

fun Player.detachPlayerViewFromCurrentParent() {
    playerView?.let { childView ->
        defaultLogger.trace { "Player view detachPlayerViewFromCurrentParent request for container ${childView.parent}" }

        val adRenderingViews = retrieveAdRenderingViews(this)
        // Ad views are removed from the player view's parent, not from their own, so ad views
        // sitting in some other group stay where they are.
        adRenderingViews?.forEach { view -> (childView.parent as? ViewGroup)?.removeView(view) }
        (childView.parent as? ViewGroup)?.removeView(playerView)
    }
}

fun Player.detachRendererView(viewContainer: ViewGroup) {
    playerView?.let { childView ->
        defaultLogger.trace { "Player view detachRendererView for container $viewContainer" }
        defaultLogger.trace { "Player view detachRendererView for container ${childView.parent}" }

        // Nothing is removed when the view is attached to a different container.
        if (childView.parent == viewContainer) {
            val adRenderingViews = retrieveAdRenderingViews(this)
            adRenderingViews?.forEach { view -> (childView.parent as? ViewGroup)?.removeView(view) }
            (childView.parent as? ViewGroup)?.removeView(playerView)
        }
    }
}

private fun attachAdRenderingViews(
    adRenderingViews: List<FrameLayout>,
    viewContainer: ViewGroup,
    rendererLayoutParams: ViewGroup.LayoutParams?,
    player: Player,
) {
    defaultLogger.trace { "Ad view attach view for container $viewContainer" }

    adRenderingViews.forEachIndexed { index, adChildView ->
        (adChildView.parent as? ViewGroup)?.removeView(adChildView)

        try {
            // Ad views are stacked above the player view, which sits at index 0
            if (rendererLayoutParams != null) {
                // With two ad views, they land at indices 1 and 2 in list order.
                viewContainer.addView(adChildView, index + 1, rendererLayoutParams)
            } else {
                viewContainer.addView(adChildView, index + 1)
            }
        } catch (exception: Exception) {
            // A failure for one ad view does not stop the loop from trying the rest.
            player.abort(playbackError(539, "Error occurred while attaching the ad rendering view. $exception", exception))
            defaultLogger.error { "Failed to add ad view: $adChildView to viewContainer: $viewContainer due to: $exception" }
        }
    }
}

/**
 * Returns null when the raw player is not an ExoPlayer, when the current manifest is not DASH, or
 * when the manifest leaves the time unset.
 */
@UnstableApi
fun Player.getDashStreamAvailabilityStartTimeMs(): Long? = (rawPlayer as? ExoPlayer)?.run {
    (currentManifest as? DashManifest)?.availabilityStartTimeMs?.takeUnless { it == C.TIME_UNSET }
}

/**
 * Null unless the player is a ComposablePlayer whose composed player is an AdComposedPlayer.
 */
private fun retrieveAdRenderingViews(player: Player): List<FrameLayout>? =
    ((player as? ComposablePlayer)?.composedPlayer as? AdComposedPlayer)?.adPlayerViews
