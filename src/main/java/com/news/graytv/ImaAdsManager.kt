/*
 * Connects Google IMA ad playback to a Media3 ExoPlayer for one player id and reports ad lifecycle
 * events both to Flutter over a MethodChannel and to a local Kotlin listener. The calls must come
 * in order: initializeAds builds the loader and its callbacks, configureAds decides whether ads
 * are on, and then createExoPlayer, createMediaItem and setupPlayer read that shared state. Those
 * three calls route the ad tag URI through the media source factory's ads loader provider back to
 * the same loader. IMA callbacks pass through onAdEvent and onAdErrorEvent into handlers that call
 * notifyAdEvent and sendEvent. disposeAds releases the loader and clears most state.
 */
package com.news.graytv

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import io.flutter.plugin.common.MethodChannel

/**
 * Manager class for IMA ads integration
 */
@UnstableApi
class ImaAdsManager(
    private val context: Context,
    private val activity: Activity,
    private val playerId: String,
    private val methodChannel: MethodChannel? // Store methodChannel directly
) {
    
    // Core IMA components
    private var adsLoader: ImaAdsLoader? = null
    /**
     * Receives an event name and an ad-playing flag, for example ("AD_STARTED", true). It stays
     * null until setEventListener is called and is cleared by disposeAds, and notifyAdEvent does
     * nothing while it is null.
     */
    private var eventListener: ((String, Boolean) -> Unit)? = null
    /**
     * Kept so that the STARTED handler can reach whatever player is currently attached to the view
     * and mute it.
     */
    private var playerView: PlayerView? = null
    
    // State
    private var adsEnabled = false
    /**
     * Set only by configureAds, and checked again by createMediaItem and createExoPlayer in
     * addition to adsEnabled.
     */
    private var adTagUrl: String? = null
    /**
     * Added to every Flutter payload. disposeAds does not reset it, so getAdType still returns the
     * last configured value after disposal.
     */
    private var adType: String = "pre-roll" // Store ad type
    
    /**
     * Send event to Flutter listener
     */
    private fun sendEvent(eventName: String, data: Map<String, Any?>) {
        // The try covers only scheduling the work. An exception thrown inside the posted runnable
        // happens later on the UI thread and is not caught here.
        try {
            methodChannel?.let { channel ->
                activity.runOnUiThread {
                    // A Flutter MethodChannel has to be invoked on the platform main thread, so
                    // the call is posted through runOnUiThread and not made from the IMA callback
                    // thread.
                    sendMethodCall(eventName, channel, data)
                }
            } ?: run {
                // With a null channel, Flutter events are only logged, while notifyAdEvent still
                // reaches the Kotlin listener.
                android.util.Log.d("ImaAdsManager", "MethodChannel not available, skipping event: $eventName")
            }
        } catch (e: Exception) {
            android.util.Log.e("ImaAdsManager", "Error sending ad event: ${e.message}")
        }
    }
    /**
     * Sends without a result callback, so any reply or error from the Dart side is ignored.
     */
    private fun sendMethodCall(eventName: String, channel: MethodChannel, data: Map<String, Any?>) {
        android.util.Log.d("ImaAdsManager", "Sending ad event: $eventName")
        channel.invokeMethod(eventName, data)
    }
    
    
    /**
     * Initialize IMA ads loader with PlayerView reference
     */
    fun initializeAds(playerView: PlayerView) {
        try {
            android.util.Log.d("ImaAdsManager", "Initializing IMA ads for player: $playerId")
            
            // Store PlayerView reference
            this.playerView = playerView

            // The two listeners attached here are the only route into handleAdEvent and
            // handleAdError. If the build throws, adsLoader keeps its earlier value, and
            // createExoPlayer and setupPlayer then take their no-ads paths when that value is
            // null.
            adsLoader = ImaAdsLoader.Builder(context)
                .setDebugModeEnabled(true)
                .setAdEventListener { adEvent -> onAdEvent(adEvent) }
                .setAdErrorListener { adErrorEvent -> onAdErrorEvent(adErrorEvent) }
                .build()

            android.util.Log.d("ImaAdsManager", "IMA ads loader created successfully")
            
        } catch (e: Exception) {
            android.util.Log.e("ImaAdsManager", "Error initializing IMA ads: ${e.message}")
        }
    }
    
    /**
     * Configure ads based on Flutter args
     */
    fun configureAds(adTagUrl: String?, isAd: Boolean, adType: String?) {
         android.util.Log.d("ImaAdsManager", "Configuring ads:")
         android.util.Log.d("ImaAdsManager", "  URL: $adTagUrl")
         android.util.Log.d("ImaAdsManager", "  showAds: $isAd") 
         android.util.Log.d("ImaAdsManager", "  adType: $adType")
         
         // Both conditions must hold: isAd = true with a URL of "" or null gives false, so no ads
         // loader is wired even when Flutter asked for ads.
         this.adsEnabled = isAd && !adTagUrl.isNullOrEmpty()
         this.adTagUrl = adTagUrl
         this.adType = adType ?: "pre-roll" // Store adType
         
         android.util.Log.d("ImaAdsManager", "Ads enabled: $adsEnabled")
     }
     
     /**
      * Create media item with ads configuration
      */
     fun createMediaItem(contentUri: Uri): MediaItem {
         // The non-null assertion on adTagUrl below relies on this emptiness check.
         return if (adsEnabled && !adTagUrl.isNullOrEmpty()) {
             android.util.Log.d("ImaAdsManager", "Creating MediaItem with ads")
             android.util.Log.d("ImaAdsManager", "Content URI: $contentUri")
             android.util.Log.d("ImaAdsManager", "Ad tag URI: $adTagUrl")
             
             // The media source factory reads this AdsConfiguration and passes it to the ads
             // loader provider set in createExoPlayer, which causes the ad tag to be requested.
             val mediaItem = MediaItem.Builder()
                 .setUri(contentUri)
                 .setAdsConfiguration(
                     MediaItem.AdsConfiguration.Builder(Uri.parse(adTagUrl!!))
                         .build()
                 )
                 .build()
             
             mediaItem
         } else {
             android.util.Log.d("ImaAdsManager", "Creating regular MediaItem (no ads)")
             MediaItem.fromUri(contentUri)
         }
     }
     
     /**
      * Create ExoPlayer with or without IMA ads based on configuration
      * Using an AdsLoaderProvider
      */
     @OptIn(UnstableApi::class)
     fun createExoPlayer(playerView: PlayerView): ExoPlayer {
         // All three must hold. If initializeAds was never called, or it failed, or disposeAds
         // ran, a plain player is returned even when configureAds enabled ads.
         return if (adsEnabled && adsLoader != null && !adTagUrl.isNullOrEmpty()) {
             try {
                 android.util.Log.d("ImaAdsManager", "Creating ExoPlayer with IMA ads")
                 android.util.Log.d("ImaAdsManager", "Ad URL: $adTagUrl")
                 
                 // Use AdsLoaderProvider and AdViewProvider
                val dataSourceFactory = DefaultDataSource.Factory(context)
                 // The provider lambda is called for each media item that has an ads
                 // configuration. setAdViewProvider gives IMA the PlayerView so it can lay its ad
                 // UI over the video.
                 val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
                     .setAdsLoaderProvider { configuration -> provideAdsLoader(this, configuration) }
                     .setAdViewProvider(playerView)
                 
                 val exoPlayer = ExoPlayer.Builder(context)
                     .setMediaSourceFactory(mediaSourceFactory)
                     .build()
                 
                 android.util.Log.d("ImaAdsManager", "ExoPlayer with ads created successfully")
                 exoPlayer
                 
             } catch (e: Exception) {
                 // Falls back to a player whose default media source factory has no ads loader
                 // provider set.
                 android.util.Log.e("ImaAdsManager", "Error creating player with ads: ${e.message}")
                 e.printStackTrace()
                 // Fallback to regular player
                 ExoPlayer.Builder(context).build()
             }
         } else {
             android.util.Log.d("ImaAdsManager", "Creating regular ExoPlayer (no ads)")
             ExoPlayer.Builder(context).build()
         }
     }
     
     /**
      * AdsLoaderProvider returning the shared ads loader
      */
     @OptIn(UnstableApi::class)
     private fun provideAdsLoader(imaAdsManager: ImaAdsManager, adsConfiguration: MediaItem.AdsConfiguration): AdsLoader? {
         android.util.Log.d("ImaAdsManager", "AdsLoaderProvider called for: ${adsConfiguration.adTagUri}")
         // Returns the one shared loader whatever configuration is passed in, and null once
         // disposeAds has cleared it.
         return imaAdsManager.adsLoader // Return the existing adsLoader instance
     }
    
    /**
     * Setup player with media item and ads
     */
    fun setupPlayer(exoPlayer: ExoPlayer, mediaItem: MediaItem) {
         try {
             // The ImaAdsLoader has to know the player before that player is prepared, so
             // setPlayer runs before setMediaItem. Preparing and playing are left to the caller.
             if (adsEnabled && adsLoader != null) {
                 android.util.Log.d("ImaAdsManager", "Setting up player with ads")
 
                 // Configure the ads loader with the player
                 adsLoader?.setPlayer(exoPlayer)
 
                 exoPlayer.setMediaItem(mediaItem)
 
                 android.util.Log.d("ImaAdsManager", "Player setup with ads completed")

             } else {
                 android.util.Log.d("ImaAdsManager", "Setting up player without ads")
                 exoPlayer.setMediaItem(mediaItem)
             }
         } catch (e: Exception) {
             android.util.Log.e("ImaAdsManager", "Error setting up player with media item: ${e.message}")
             e.printStackTrace()
             // If the ads setup throws, the media item is still set so that content can play.
             exoPlayer.setMediaItem(mediaItem) // Fallback to regular playback
         }
     }
    
     /**
      * Handle ad events from IMA
      */
     @OptIn(UnstableApi::class)
     private fun onAdEvent(adEvent: AdEvent) {
         android.util.Log.d("ImaAdsManager", "Ad event: ${adEvent.type}")
         handleAdEvent(adEvent)
     }
     
     @OptIn(UnstableApi::class)
     private fun onAdErrorEvent(adErrorEvent: AdErrorEvent) {
         android.util.Log.e("ImaAdsManager", "Ad error: ${adErrorEvent.error?.message}")
         handleAdError(adErrorEvent)
     }
    
    /**
     * Handle error events with specific handling for common IMA errors
     */
    private fun handleAdError(error: AdErrorEvent) {
       // A missing error or error code turns into the fallback text "Unknown ad error" or
       // "UNKNOWN". That text then goes to Flutter as it is.
       val message = error.error?.message ?: "Unknown ad error"
       // The code is matched by substring against both a numeric form and a name form, so either
       // form that toString yields can match. The first branch that matches wins.
       val errorCodeString = error.error?.errorCode?.toString() ?: "UNKNOWN"
       android.util.Log.e("ImaAdsManager", "Ad error: $message (Code: $errorCodeString)")

       // Handle specific error categories
       when {
           // These branches only add log lines, and codes that match none are logged only by the
           // line above. Every error, whatever branch it takes, goes on to report AD_ERROR with
           // isAdPlaying false and to send onAdError.
           errorCodeString.contains("303") || errorCodeString.contains("VAST_NO_ADS_AFTER_WRAPPER") -> {
               // No ad available - this is common and not necessarily an error
               android.util.Log.w("ImaAdsManager", "VAST_NO_ADS_AFTER_WRAPPER - No ads available from ad server")
               android.util.Log.w("ImaAdsManager", "This may be normal if the ad server has no inventory")
           }
           errorCodeString.contains("301") || errorCodeString.contains("VAST_LOAD_TIMEOUT") -> {
               android.util.Log.w("ImaAdsManager", "VAST_LOAD_TIMEOUT - Ad request timed out")
           }
           errorCodeString.contains("1009") || errorCodeString.contains("UNKNOWN_AD_RESPONSE") -> {
               android.util.Log.w("ImaAdsManager", "UNKNOWN_AD_RESPONSE - Invalid VAST/VMAP response")
           }
           errorCodeString.contains("900") || errorCodeString.contains("VAST_MALFORMED_RESPONSE") -> {
               android.util.Log.w("ImaAdsManager", "VAST_MALFORMED_RESPONSE - Malformed XML response")
           }
       }

       // Notify ad error event
       notifyAdEvent("AD_ERROR", false)

       // Send error event to Flutter
       sendEvent("onAdError", mapOf(
           "playerId" to playerId,
           "error" to message,
           "errorCode" to errorCodeString,
           "adType" to adType
       ))
   }

    /**
     * Splits IMA events across two outputs. The listener gets ad-playing transitions for STARTED,
     * COMPLETED, SKIPPED and the content pause and resume requests, and Flutter gets named
     * lifecycle, progress and click events. LOADED, the quartiles and CLICKED go only to Flutter,
     * and the two content requests go only to the listener.
     */
    private fun handleAdEvent(adEvent: AdEvent) {
        android.util.Log.d("ImaAdsManager", "Ad event: ${adEvent.type} for player: $playerId")

        when (adEvent.type) {
            AdEvent.AdEventType.LOADED -> {
                android.util.Log.d("ImaAdsManager", "Ad LOADED")
                sendEvent("onAdLoaded", mapOf("playerId" to playerId, "adType" to adType))
            }
            AdEvent.AdEventType.STARTED -> {
                android.util.Log.d("ImaAdsManager", "Ad STARTED")
                // Notify the ad event listener
                notifyAdEvent("AD_STARTED", true)
                
                // When NativeVideoPlayerState reports this playerId as muted, the ad's volume is
                // set to 0. This happens only if the view's player is an ExoPlayer.
                if (NativeVideoPlayerState.isSessionMuted(playerId)) {
                    (playerView?.player as? ExoPlayer)?.volume = 0f
                }
                
                // Send ad started event to Flutter
               sendEvent("onAdStarted", mapOf("playerId" to playerId, "adType" to adType))
            }
            AdEvent.AdEventType.COMPLETED -> {
                android.util.Log.d("ImaAdsManager", "Ad COMPLETED")
                // Notify the ad event listener
                notifyAdEvent("AD_COMPLETED", false)
                
                // Send ad completed event to Flutter
                sendEvent("onAdCompleted", mapOf("playerId" to playerId, "adType" to adType))
            }
            AdEvent.AdEventType.SKIPPED -> {
                android.util.Log.d("ImaAdsManager", "Ad SKIPPED")
                // Notify the ad event listener
                notifyAdEvent("AD_SKIPPED", false)
                
                // Send ad skipped event to Flutter
                sendEvent("onAdSkipped", mapOf("playerId" to playerId, "adType" to adType))
            }
            // Sends isAdPlaying true when content pauses for an ad, which can come before STARTED.
            // The resume request below sends false as content returns.
            AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
                android.util.Log.d("ImaAdsManager", "Content pause requested (ad starting)")
                notifyAdEvent("CONTENT_PAUSED_FOR_AD", true)
            }
            AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
                android.util.Log.d("ImaAdsManager", "Content resume requested (ad finished)")
                notifyAdEvent("CONTENT_STARTED", false)
            }
            // Progress is sent as fixed percentages, 25, 50 and 75. There is no 0 or 100, because
            // the start and end are reported by onAdStarted and onAdCompleted.
            AdEvent.AdEventType.FIRST_QUARTILE -> {
                sendEvent("onAdProgress", mapOf("playerId" to playerId, "progress" to 25, "adType" to adType))
            }
            AdEvent.AdEventType.MIDPOINT -> {
                sendEvent("onAdProgress", mapOf("playerId" to playerId, "progress" to 50, "adType" to adType))
            }
            AdEvent.AdEventType.THIRD_QUARTILE -> {
                sendEvent("onAdProgress", mapOf("playerId" to playerId, "progress" to 75, "adType" to adType))
            }
            AdEvent.AdEventType.CLICKED -> {
                sendEvent("onAdClicked", mapOf("playerId" to playerId, "adType" to adType))
            }
            else -> {
                android.util.Log.d("ImaAdsManager", "Unhandled ad event: ${adEvent.type}")
            }
        }
    }
    
    /**
     * Notify ad events to listener
     */
    private fun notifyAdEvent(event: String, isAdPlaying: Boolean) {
        // An exception from the listener is caught and logged here, so the calling handler still
        // goes on to send its Flutter event.
        try {
            android.util.Log.d("ImaAdsManager", "Notifying ad event: $event, isAdPlaying: $isAdPlaying")
            // Notify the event listener
            eventListener?.invoke(event, isAdPlaying)
            
        } catch (e: Exception) {
            android.util.Log.e("ImaAdsManager", "Error notifying ad event: ${e.message}")
        }
    }
    
    /**
     * Set the ads event listener
     */
    fun setEventListener(listener: (String, Boolean) -> Unit) {
        // Only one listener is held, and each call replaces the one before it.
        this.eventListener = listener
        android.util.Log.d("ImaAdsManager", "Ad event listener set for player: $playerId")
    }
    
    
    /**
     * Log an ads pause request; no other action is taken
     */
    fun pauseAds() {
        // Only logs the request. The ad player is not paused.
        try {
            android.util.Log.d("ImaAdsManager", "Ads pause requested")
        } catch (e: Exception) {
            android.util.Log.e("ImaAdsManager", "Error pausing ads: ${e.message}")
        }
    }
    
    /**
     * Log an ads resume request; no other action is taken
     */
    fun resumeAds() {
        // Only logs the request. The ad player is not resumed.
        try {
            android.util.Log.d("ImaAdsManager", "Ads resume requested")
        } catch (e: Exception) {
            android.util.Log.e("ImaAdsManager", "Error resuming ads: ${e.message}")
        }
    }
    
    /**
     * Skip ad if possible
     */
    fun skipAd() {
        try {
            // Does nothing when no loader exists, but the request is still logged below.
            adsLoader?.skipAd()
            android.util.Log.d("ImaAdsManager", "Ad skip requested")
        } catch (e: Exception) {
            android.util.Log.e("ImaAdsManager", "Error skipping ad: ${e.message}")
        }
    }
    
    /**
     * Dispose ads resources
     */
    fun disposeAds() {
        try {
            android.util.Log.d("ImaAdsManager", "Disposing IMA ads manager")
            
            // After this, createExoPlayer returns plain players until initializeAds runs again,
            // and ads stay off until configureAds is called again, because adsEnabled is reset.
            // adType is kept.
            adsLoader?.release()
            adsLoader = null
            playerView = null
            adsEnabled = false
            adTagUrl = null
            eventListener = null
            
        } catch (e: Exception) {
            android.util.Log.e("ImaAdsManager", "Error disposing ads manager: ${e.message}")
        }
    }
    
    /**
     * Get current ad type
     */
    fun getAdType(): String = adType
}
