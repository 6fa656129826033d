package com.ixletor.vstb7.player.internal.exo

import android.os.CountDownTimer

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

// ####################
// ### DEFAULT LOGGER
// ####################
internal val defaultAdapterLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(EXO_ADAPTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}

internal const val EXO_ADAPTER_TAG = "EXO_ADAPTER"

private const val VIDEO_SURFACE_TAG = "QPVideoRenderingSurface"
private const val BASE_MEDIA_SESSION_ID = "$EXO_ADAPTER_TAG" + "_MEDIA_SESSION"
private const val SECOND_POSITION_IN_LAYOUT: Int = 1

/**
 * One hour is 60 × 60 × 1000 = 3,600,000 milliseconds.
 */
private const val HR_TO_MS_CONVERSION_FACTOR = 3_600_000L
private const val DEFAULT_TIMER_INTERVAL_MS = 1_000L

private const val THREAD_SYNC_TIMEOUT = 5L

private const val MIN_PLAYBACK_RATE = 0.0f
private const val MAX_PLAYBACK_RATE = 1.0f

/**
 * Declared at file level, so a single timer slot is shared by all adapter instances rather than
 * held per object.
 */
private var bufferTimeoutWatch: CountDownTimer? = null
