@file:JvmName("ExoDownloadAdapterKt")

package com.ixletor.vstb7.player.offline.internal.exo

/**
 * The stored JSON key for the application expiration.
 */
const val APP_EXPIRATION = "com.ixletor.vstb7.downlaod.APP_EXPIRATION"

/**
 * The stored JSON key for application-specific metadata that was provided when the
 * download was initiated.
 */
const val APP_METADATA = "com.ixletor.vstb7.download.APP_METADATA"

/**
 * These key strings are stored inside each download's request data, so their exact text must not
 * change or existing downloads lose their fields.
 */
private const val DEFAULT_LONG = 0L

/**
 * A default "empty" string.
 */
private const val EMPTY_STRING = ""

/**
 * The stored JSON key for offline key set id.
 */
const val OFFLINE_KEYSET = "com.ixletor.vstb7.downlaod.OFFLINE_KEYSET_ID"
