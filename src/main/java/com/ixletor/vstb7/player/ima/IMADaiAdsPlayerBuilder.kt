package com.ixletor.vstb7.player.ima

import android.app.Application
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.ad.AdPlaybackPolicy
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicy
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicyHandler
import com.ixletor.vstb7.player.ima.internal.sdk.AdEventListenerProxy
import com.ixletor.vstb7.player.ima.internal.sdk.AdsLoaderManager
import com.ixletor.vstb7.player.ima.internal.sdk.IMADaiAdsPlayer
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.vod.VodSSAIAdsRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds a DAI player: loads the ads stream, attaches the ads UI view, then builds the base player
 * with the resolved stream URL.
 */
@UnstableApi
class IMADaiAdsPlayerBuilder : PlayerBuilder() {

    private var adPlaybackPolicy: AdPlaybackPolicy? = null

    private var adUIElementVisibilityPreference: IMAAdUIVisibilityPreference? = null

    private var adsLoaderManager: AdsLoaderManager? = null

    private var streamURLLoadTimeoutMs: Long? = null

    fun adPlaybackPolicy(adPlaybackPolicy: AdPlaybackPolicy) = apply {
        this.adPlaybackPolicy = adPlaybackPolicy
    }

    fun adUIElementVisibilityPreference(adUIElementVisibilityPreference: IMAAdUIVisibilityPreference) = apply {
        this.adUIElementVisibilityPreference = adUIElementVisibilityPreference
    }

    /**
     * Build an IMAPlayer based on a provided `SSAIAdsRequest`.
     * This function initialize an `AdsLoader` to load a stream URL from ImaDaiSDK and provide to an AdsPlayer to initialize a player session.
     *
     * @param context A valid platform context which is required to build any kind of player instance.
     * @param adsRequest A valid SSAIAdRequest to fetch an SSAI stream.
     * @param rootContainerView View to add to its container to render ads UI elements
     * @return `Result<IMAPlayer, Error>.Success` on success, otherwise an error inside of `Result.Failure`
     */
    suspend fun build(
        context: Any?,
        adsRequest: SSAIAdsRequest,
        rootContainerView: View): Result<IMAPlayer, Error> {

            try {
                // Fails for null or any non-Application context, returning a Failure before any
                // ads loading or view changes.
                check(context is Application)
            } catch (error: Exception) {

                defaultPlayerLogger.trace { "Player Builder prerequisites error: ${error.message}" }

                val errorMsg = error.message.toString()

                return Result.Failure(
                    Error.create(
                            524288,
                            errorMsg
                        )
                    )

            }

            val adListenerProxy = AdEventListenerProxy()

            // A new manager is created on every build and replaces the one held by this builder.
            adsLoaderManager = AdsLoaderManager(context as Context, adUIElementVisibilityPreference, defaultPlayerLogger)

            defaultPlayerLogger.trace { "Reusing provided AdsLoader instance for improved performance." }

            val adsRenderingView = adsLoaderManager?.adsRenderingView

            adsRenderingView?.let { renderingView ->
                defaultPlayerLogger.trace {
                    "AdsRenderingView: instance=${renderingView::class.simpleName}, size=${renderingView.width}x${renderingView.height}, measuredSize=${renderingView.measuredWidth}x${renderingView.measuredHeight}, visibility=${renderingView.visibility}"
                }
            } ?: run {
                defaultPlayerLogger.trace { "AdsRenderingView is null" }
            }

            // View hierarchy changes must run on the main thread; build resumes on its caller's
            // dispatcher afterwards.
            adsRenderingView?.let { renderingView ->
                withContext(Dispatchers.Main) {
                    // Uses the given view if it is a ViewGroup, otherwise its parent; if neither
                    // works the ads view stays unattached.
                    val rootView: ViewGroup? = if (rootContainerView is ViewGroup) rootContainerView else {
                        val parent = rootContainerView.parent
                        parent as? ViewGroup
                    }

                    rootView?.let {
                        defaultPlayerLogger.trace {
                            "RootContainerView: instance=${rootView::class.simpleName}, size=${rootView.width}x${rootView.height}, measuredSize=${rootView.measuredWidth}x${rootView.measuredHeight}, childCount=${rootView.childCount}"
                        }
                    } ?: run {
                        defaultPlayerLogger.trace { "RootContainerView parent is not a ViewGroup or null" }
                    }

                    // addView throws if the child already has a parent, so it is detached first.
                    rootView?.let { view ->
                        // Detach the ads view from any previous container before attaching it to the root view
                        renderingView.parent?.let { parent ->
                            (parent as ViewGroup).removeView(renderingView)
                        }
                        view.addView(renderingView)
                    }
                }
            }

            // Loading must come before the stream URL wait, which depends on this request.
            adsLoaderManager?.load(adsRequest, adListenerProxy)

            // A null timeout is passed through when setStreamURLLoadTimeoutMs was never called.
            val streamUrlLoadError = adsLoaderManager?.getStreamURL(streamURLLoadTimeoutMs)

            val player = buildIMADAiAdsPlayer(
                context,
                streamUrlLoadError,
                adsRenderingView as FrameLayout,
                adListenerProxy,
                adsRequest is VodSSAIAdsRequest
            )

            // Handed to the manager only after the player exists.
            adsLoaderManager?.setPlayer(player)

            return Result.Success(player)

    }


    /**
     * Build an IMAPlayer with custom player builder customizations
     *
     * @param context A valid platform context which is required to build any kind of player instance.
     * @param streamUrl The stream URL to stream (DAI)
     * @param adsRenderingView View to add to its container to render ads UI elements
     * @param adEventListenerProxy Listener that receives notifications when events are triggered
     * @param isVODPlayback True if VOD Playback
     */

    private fun buildIMADAiAdsPlayer(
        context: Any?,
        streamUrl: String?,
        adsRenderingView: FrameLayout,
        adEventListenerProxy: AdEventListenerProxy,
        isVODPlayback: Boolean
    ): IMADaiAdsPlayer {

        // Without a stream URL no media URL is set and no cue-point policy handler is created.
        if (streamUrl != null) {
                super.mediaURL(streamUrl)
                val player = super.build(context)
                val policyHandler =
                    if (isVODPlayback) {
                        // The default is stored in the field, so later VOD builds on this builder
                        // reuse it.
                        if (adPlaybackPolicy == null) {
                            adPlaybackPolicy = DefaultAdCuePointPlaybackPolicy().apply {
                                setAdPlaybackRules(102, 203, 302, 400, 501)
                            }
                        }

                        DefaultAdCuePointPlaybackPolicyHandler(player, adPlaybackPolicy!!)
                    } else null
                return IMADaiAdsPlayer(player, adsRenderingView, adEventListenerProxy, policyHandler, defaultPlayerLogger)
            } else {
                val player = super.build(context)
                return IMADaiAdsPlayer(player, adsRenderingView, adEventListenerProxy, null, defaultPlayerLogger)
            }
    }

    /**
     * Bounds the stream URL wait during build.
     */
    fun setStreamURLLoadTimeoutMs(streamURLLoadTimeoutMs: Long) = apply {
        this.streamURLLoadTimeoutMs = streamURLLoadTimeoutMs
    }
}
