/*
 * Treats an AuthorizationData as empty when its token or token type is empty.
 */
@file:JvmName("AuthorizationDataUtils")

package com.ixletor.vstb7.platform.oauth2.model

fun AuthorizationData.isEmpty(): Boolean {
    return this == AuthorizationData.EMPTY || accessToken.isEmpty() || tokenType.isEmpty()
}
