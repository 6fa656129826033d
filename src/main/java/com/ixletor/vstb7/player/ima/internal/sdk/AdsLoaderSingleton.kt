package com.ixletor.vstb7.player.ima.internal.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.util.UnstableApi
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer
import com.ixletor.vstb7.player.ima.AdsLoaderManagerFactory
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Singleton that holds the shared IMA SDK core objects
 * ([AdsLoader], [StreamDisplayContainer], [ViewGroup], [VideoStreamPlayerProxy]).
 *
 * The ad container and display container are created under the object's monitor, the
 * [AdsLoader] and stream player under a coroutine [Mutex]. Use [release] to release the
 * held [AdsLoader].
 */
@SuppressLint("StaticFieldLeak")
@UnstableApi
object AdsLoaderSingleton {

    private val mutex = Mutex()

    /**
     * Volatile so reads outside the mutex, as in release, see the latest loader.
     */
    @Volatile
    private var adsLoader: AdsLoader? = null

    private var displayContainer: StreamDisplayContainer? = null
    private var adContainer: ViewGroup? = null

    @Volatile
    private var videoStreamPlayer: VideoStreamPlayerProxy? = null

    private fun createAdsLoader(
        context: Context,
        displayContainer: StreamDisplayContainer
    ): AdsLoader {
        // The application context keeps this shared loader from holding on to an Activity.
        return AdsLoaderManagerFactory.sdkFactory.createAdsLoader(
            context.applicationContext,
            AdsLoaderManagerFactory.sdkSettings,
            displayContainer
        )
    }

    @Synchronized
    fun getOrCreateAdContainer(context: Context): ViewGroup {
        // Built once from the application context; later calls return the same view whatever
        // context they pass.
        return adContainer ?: FrameLayout(context.applicationContext)
            .apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            .also { adContainer = it }
    }

    suspend fun getOrCreateAdsLoader(
        context: Context,
        displayContainer: StreamDisplayContainer
    ): AdsLoader {
        mutex.withLock {
            // The display container is used only when creating; while a loader is held, the one
            // passed in is ignored.
            return adsLoader ?: createAdsLoader(context, displayContainer)
                .also { adsLoader = it }
        }
    }

    @Synchronized
    fun getOrCreateDisplayContainer(
        creator: () -> StreamDisplayContainer
    ): StreamDisplayContainer =
        displayContainer ?: creator().also { displayContainer = it }

    suspend fun getOrCreateVideoStreamPlayer(
        creator: () -> VideoStreamPlayerProxy
    ): VideoStreamPlayerProxy {
        mutex.withLock {
            // This field is never cleared, so the first proxy is reused for the life of the
            // process.
            return videoStreamPlayer ?: creator().also { videoStreamPlayer = it }
        }
    }

    /**
     * Releases the held [adsLoader] and clears it, so the next call to [getOrCreateAdsLoader]
     * creates a new one.
     */
    fun release() {
        // Only the loader is cleared; both containers and the stream player stay held.
        adsLoader?.release()
        adsLoader = null
    }
}
