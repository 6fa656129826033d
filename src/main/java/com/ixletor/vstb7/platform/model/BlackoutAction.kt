/*
 * Three blackout outcomes, each serialized by Moshi as its exact uppercase name.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

enum class BlackoutAction {
    @Json(name = "ALLOW")
    ALLOW,
    @Json(name = "DENY")
    DENY,
    @Json(name = "ALLOW_WITH_UPGRADE")
    ALLOW_WITH_UPGRADE,
}
