/*
 * Lists the six error codes that a token-endpoint reply may carry in its error field.
 */
@file:JvmName("AuthResponseKt")

package com.ixletor.vstb7.platform.oauth2.internal

internal const val INVALID_REQUEST = "invalid_request"

internal const val INVALID_CLIENT = "invalid_client"

internal const val INVALID_GRANT = "invalid_grant"

internal const val UNAUTHORIZED_CLIENT = "unauthorized_client"

internal const val UNSUPPORTED_GRANT_TYPE = "unsupported_grant_type"

internal const val INVALID_SCOPE = "invalid_scope"
