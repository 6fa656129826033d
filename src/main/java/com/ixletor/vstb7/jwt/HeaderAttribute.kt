/*
 * Names the JWT header keys that the header builder writes and checks.
 */
package com.ixletor.vstb7.jwt

object HeaderAttribute {
    const val ALGORITHM = "alg"
    const val KEY_ID = "kid"
    const val TYPE = "typ"
    const val CONTENT_TYPE = "cty"
}
