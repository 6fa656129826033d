/*
 * Holds a module-internal default value for SSAI ad requests.
 */
package com.ixletor.vstb7.player.ima.model.ssai

/**
 * Used as LiveSSAIAdsRequest.loadMediaTimeoutMs when the caller passes no value.
 */
internal const val DEFAULT_LOAD_MEDIA_TIMEOUT_MS = 10000
