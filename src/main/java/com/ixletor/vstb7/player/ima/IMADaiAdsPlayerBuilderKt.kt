/*
 * Builds one top-level logger, tagged and prefixed with call-site info, that the IMA DAI ads
 * player builder uses for its trace output.
 */
@file:JvmName("IMADaiAdsPlayerBuilderKt")

package com.ixletor.vstb7.player.ima

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

val defaultPlayerLogger = FoundationFactory.defaultPlatformFactory()
    .loggerWith {
        tag("QP_IMA_DAI_ADS_PLAYER")
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
