/*
 * Combines player and ads-manager contracts and keeps ad listeners as weak references, so
 * registering does not keep a listener alive. Registration appends an entry, unregistration
 * removes matching and cleared entries, and notification walks a snapshot and calls only listeners
 * still reachable.
 */
package com.ixletor.vstb7.player.ad

import android.graphics.Bitmap
import android.widget.FrameLayout
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.om.OpenMeasurementEventObserver
import com.ixletor.vstb7.player.model.PlayerContext
import java.lang.ref.WeakReference

/**
 * An interface for the ad player composed from both [Player] and [AdsManager].
 */
interface AdComposedPlayer: Player, AdsManager {
    var adSessionId: String?
    val adListeners: MutableList<WeakReference<AdEventListener>>
    val playerContext: PlayerContext
    val adPlayerViews: List<FrameLayout>?
    val adInsertionType: AdInsertionType?
    var omEventObserver: OpenMeasurementEventObserver?

    fun registerAdListener(adListener: AdEventListener) {
        // Duplicates are not checked, so registering twice means two notifications per event.
        adListeners.add(WeakReference(adListener))
    }

    fun unregisterAdListener(adListener: AdEventListener) {
        // Matches are collected first and removed afterwards, so the list is not modified while it
        // is being iterated.
        val references = mutableListOf<WeakReference<AdEventListener>>()
        adListeners.forEach {
            if (it.get() == null || it.get() == adListener) {
                references.add(it)
            }
        }
        adListeners.removeAll(references)
    }

    fun forEachAdListener(action: (AdEventListener) -> Unit) {
        // Iterate over a snapshot so listeners may (un)register while being notified.
        adListeners.toTypedArray().forEach {
            it.get()?.let(action)
        }
    }

    override suspend fun getThumbnail(positionMs: Long, onThumbnail: (Bitmap?) -> Unit) {
        // Both supertypes supply getThumbnail, so the Player version is chosen explicitly.
        super<Player>.getThumbnail(positionMs, onThumbnail)
    }

    @Deprecated("Use registerAdListener/unregisterAdListener functions instead")
    var adEventListener: AdEventListener?
}
