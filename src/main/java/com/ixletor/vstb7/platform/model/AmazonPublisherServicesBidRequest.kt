package com.ixletor.vstb7.platform.model

/**
 * The default timeout value in seconds for this client.
 */
internal const val DEFAULT_TIMEOUT_SECONDS = 15L

/**
 * Accepted response MIME type for Amazon Publisher Services
 */
internal const val HTTP_REQUEST_HEADER_ACCEPT_RESPONSE_MIME_TYPE = "application/json"

/**
 * Request header accept field
 */
internal const val HTTP_REQUEST_HEADER_ACCEPT = "Accept"

/**
 * Default device manufacturer
 */
internal const val DEFAULT_DEVICE_MANUFACTURER = "Amazon"

/**
 * Empty text
 */
internal const val EMPTY_TEXT = ""

/**
 * Tracking is unrestricted (i.e., ads and third-party tracker scripts are permitted)
 */
internal const val TRACKING_UNRESTRICTED = 0

/**
 * Do not track
 */
internal const val DO_NOT_TRACK = 1
