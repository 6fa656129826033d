/*
 * Holds the form keys and fixed values that AuthRequest sends; the client ID and client secret
 * have keys only, since the caller supplies their values.
 */
@file:JvmName("OAuthKt")

package com.ixletor.vstb7.platform.oauth2.internal

internal const val FORM_KEY_AUDIENCE = "audience"
internal const val FORM_VALUE_AUDIENCE = "edge-service"

internal const val FORM_KEY_GRANT_TYPE = "grant_type"
internal const val FORM_VALUE_GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials"

internal const val FORM_KEY_CLIENT_ID = "client_id"

internal const val FORM_KEY_CLIENT_SECRET = "client_secret"
internal const val FORM_KEY_SCOPE = "scope"
internal const val FORM_VALUE_SCOPE = "offline openid"
