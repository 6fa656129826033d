package com.ixletor.vstb7.player.internal.exo.playlist

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

const val EXO_PLAYLIST_ADAPTER_TAG = "EXO_PLAYLIST_ADAPTER"
/**
 * Created on first access, tagged with the adapter tag and prefixed with call-site info.
 */
val defaultPlaylistAdapterLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().run {
        loggerWith {
            tag(EXO_PLAYLIST_ADAPTER_TAG)
            prefixCallSiteInfo(true)
            maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
        }
    }
}
