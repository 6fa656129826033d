/*
 * Declares the log prefix that the expiry task processor puts on its messages.
 */
@file:JvmName("ExpiredDownloadTaskProcessorKt")

package com.ixletor.vstb7.player.offline.internal

internal const val DLE_LOGGER_TAG: String = "DUAL LICENSE EXPIRY (Task Processor): "
