package com.ixletor.vstb7.player.drm

/**
 * A structure that encapsulates a token to be provided to the License Server, in a way that
 * depends on the [type] property.
 *
 * @property type The delivery means of the token (e.g. 'header').
 * @property name The name of the token.
 * @property value The value of the token.
 */
data class DRMLicenseToken(
    val type: String = "header",
    val name: String,
    val value: String
)
