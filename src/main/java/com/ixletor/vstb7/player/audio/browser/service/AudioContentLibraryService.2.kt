package com.ixletor.vstb7.player.audio.browser.service

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

const val AUDIO_MEDIA_LIBRARY_SERVICE_TAG = "AUDIO_MEDIA_LIBRARY_SERVICE"

/**
 * Created on first use, so the platform factory is not touched until something logs.
 */
internal val audioMediaLibraryServiceLogger : Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(AUDIO_MEDIA_LIBRARY_SERVICE_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
