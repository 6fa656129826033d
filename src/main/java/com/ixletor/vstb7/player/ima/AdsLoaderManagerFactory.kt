package com.ixletor.vstb7.player.ima

import android.content.Context
import androidx.media3.common.util.UnstableApi
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import java.util.concurrent.atomic.AtomicBoolean

@UnstableApi
object AdsLoaderManagerFactory {

    private const val PLAYER_TYPE = "ExoPlayer"
    private const val PLAYER_VERSION = "Media3-1.8.0"

    // This thread-safe flag ensures initialize() is only called once.
    private val isSdkInitialized = AtomicBoolean(false)

    /**
     * Lazily provides a shared instance of the ImaSdkFactory.
     * It is initialized only when first accessed.
     */
    val sdkFactory: ImaSdkFactory by lazy {
        ImaSdkFactory.getInstance()
    }

    /**
     * Lazily provides a shared, fully configured instance of ImaSdkSettings.
     * It is configured only when first accessed.
     */
    val sdkSettings: ImaSdkSettings by lazy {
        // Reading sdkSettings first also creates sdkFactory. The settings object is built once and
        // shared, so changes to it affect every user.
        sdkFactory.createImaSdkSettings().apply {
            setPlayerType(PLAYER_TYPE)
            setPlayerVersion(PLAYER_VERSION)
            setDebugMode(false)
        }
    }

    /**
     * Initializes the IMA SDK. This should be called once and very early in the application's lifecycle.
     */
    fun initializeImaSdk(context: Context) {
        // compareAndSet sets the flag before initialize runs, so only one concurrent caller
        // proceeds. If initialize throws, the flag stays true and later calls are ignored.
        if (isSdkInitialized.compareAndSet(false, true)) {
            // The application context is passed so an Activity context is not retained by the SDK.
            sdkFactory.initialize(context.applicationContext, sdkSettings)
            defaultPlayerLogger.info { "IMA SDK initialized successfully." }
        } else {
            defaultPlayerLogger.warn { "IMA SDK already initialized. Ignoring subsequent call." }
        }
    }

    /**
     * Returns true if the IMA SDK has been initialized.
     */
    fun isSdkInitialized(): Boolean = isSdkInitialized.get()
}
