/*
 * Immutable value for one companion ad: its required pixel size plus optional resource, text,
 * click and API-framework strings.
 */
package com.ixletor.vstb7.util

data class VASTCompanion(
    val companionWidth: Int,
    val companionHeight: Int,
    val companionResourceURI: String?,
    val companionAltText: String?,
    val companionClickThroughURL: String?,
    val companionClickTrackingURL: String?,
    val companionAPIFramework: String?
) {

}
