package com.ixletor.vstb7.player.offline.model

/**
 * Value to pass to [DownloadStreamPreference] when constructing preferred track variants for downloading.
 */
public const val BITRATE_UNKNOWN: Int = -1
