/*
 * Fans ad callbacks out to any number of weakly held AdEventListener instances. Each overridden
 * callback is wrapped in forEachAdListener, which runs on a main-thread coroutine scope;
 * Dispatchers.Main.immediate runs the block at once when the caller is already on the main thread
 * and posts it otherwise. Dispatch iterates over a snapshot array, so registering or unregistering
 * during a callback does not disturb the loop. The proxy also carries the latest cue points and
 * the stream-loading error state, which AdsLoaderManager writes.
 */
package com.ixletor.vstb7.player.ima.internal.sdk

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class AdEventListenerProxy: AdEventListener {

    /**
     * SupervisorJob means a failure in one launched dispatch does not cancel the scope, so later
     * dispatches still run.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Weak references do not keep listeners alive. A collected entry is skipped during dispatch
     * and purged on the next unregister call.
     */
    private val adListeners = mutableListOf<WeakReference<AdEventListener>>()
    
    internal fun forEachAdListener(block: (adListener: AdEventListener) -> Unit) {
        coroutineScope.launch(Dispatchers.Main.immediate) {
            // toTypedArray copies the list first, so changes to adListeners made inside a listener
            // callback do not affect this pass.
            adListeners.toTypedArray().forEach {
                it.get()?.let { adEventListener ->
                    block(adEventListener)
                }
            }
        }
    }

    override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) {
        forEachAdListener {
            it.onAdBreakEnd(adBreakInfo)
        }
    }

    override fun onAdBreakInfosAvailable(adBreakInfo: List<AdBreakInfo>) {
        forEachAdListener {
            it.onAdBreakInfosAvailable(adBreakInfo)
        }
    }

    override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) {
        forEachAdListener {
            it.onAdBreakStart(adBreakInfo)
        }
    }

    override fun onAdCuePointsAvailable(cuePoints: LongArray) {
        // The latest cue points are stored before forwarding them and overwrite any earlier array.
        this.cuePoints = cuePoints
        forEachAdListener {
            it.onAdCuePointsAvailable(cuePoints)
        }
    }

    override fun onAdEnd(adInfo: AdInfo) {
        forEachAdListener {
            it.onAdEnd(adInfo)
        }
    }

    override fun onAdError(error: Error) {
        forEachAdListener {
            it.onAdError(error)
        }
    }

    override fun onAdPlaybackProgress(adProgresInfo: AdProgressInfo) {
        forEachAdListener {
            it.onAdPlaybackProgress(adProgresInfo)
        }
    }

    override fun onAdRawEvent(adRawEvent: Any) {
        forEachAdListener {
            it.onAdRawEvent(adRawEvent)
        }
    }

    override fun onAdStart(adInfo: AdInfo) {
        forEachAdListener {
            it.onAdStart(adInfo)
        }
    }

    override fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
        forEachAdListener {
            it.onAdTrackingEvent(adTrackingEvent)
        }
    }

    /**
     * No duplicate check is made, so registering the same listener twice makes it receive every
     * event twice.
     */
    fun registerAdListener(adListener: AdEventListener) {
        adListeners.add(WeakReference(adListener))
    }
    /**
     * Removes every entry equal to adListener, including duplicates, together with any entry whose
     * referent has been collected. Removal is deferred to removeAll so that the list is not
     * changed while it is being iterated.
     */
    fun unregisterAdListener(adListener: AdEventListener) {
        val iterator = adListeners.iterator()

        val toRemove = mutableListOf<WeakReference<AdEventListener>>()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if(next.get() == null || next.get() == adListener) {
                toRemove.add(next)
            }
        }
        adListeners.removeAll(toRemove)
    }
    private var cuePoints: LongArray? = null
    private var streamLoadingErrorInner: Error? = null
    /**
     * AdsLoaderManager.getStreamURL sets this when no stream URL arrives within its timeout.
     */
    internal var streamLoadingError: Error?
        get() = streamLoadingErrorInner
        set(value) {
            streamLoadingErrorInner = value
        }
    /**
     * AdsLoaderManager.onAdError sets this for LOAD errors with the UNKNOWN_ERROR code, and it is
     * never reset here.
     */
    internal var isStreamInactiveError = false
}
