/*
 * Defines six platform service error codes as consecutive integers above a private base of 256, so
 * the access token failure code is 257 and the generic service error is 262.
 */
package com.ixletor.vstb7.platform

object PlatformErrorCodes {
    private const val PLATFORM_ERROR_BASE = 256

    const val PLATFORM_SERVICE_ACCESS_TOKEN_FAILURE = PLATFORM_ERROR_BASE + 1
    const val PLATFORM_SERVICE_INVALID_ACCESS_TOKEN = PLATFORM_ERROR_BASE + 2
    const val PLATFORM_SERVICE_USER_ACCESS_TOKEN_FAILURE = PLATFORM_ERROR_BASE + 3
    const val PLATFORM_SERVICE_CALL_INTERRUPTED = PLATFORM_ERROR_BASE + 4
    const val PLATFORM_SERVICE_MALFORMED_RESPONSE = PLATFORM_ERROR_BASE + 5
    const val PLATFORM_SERVICE_ERROR = PLATFORM_ERROR_BASE + 6
}
