/*
 * Restricts annotated strings to the six error-code constants, and the annotation is kept at
 * runtime.
 */
package com.ixletor.vstb7.platform.oauth2.internal

import androidx.annotation.StringDef

@Retention(AnnotationRetention.RUNTIME)
@StringDef(INVALID_REQUEST,
    INVALID_CLIENT,
    INVALID_GRANT,
    UNAUTHORIZED_CLIENT,
    UNSUPPORTED_GRANT_TYPE,
    INVALID_SCOPE)
internal annotation class AuthorizationFailureType
