/*
 * Holds one VAST ad as read-only values: nullable fields are optional, and lists keep tracking
 * URLs, media files and companions.
 */
package com.ixletor.vstb7.util

data class VASTAd(
    val title: String,
    val errorURI: String?,
    val impressionTrackingURLs: List<String>,
    val videoDuration: String?,
    val videoMediaFiles: List<VASTMediaFile>,
    val videoClickThroughURL: String?,
    val videoClickTrackingURLs: List<String>,
    val companions: List<VASTCompanion>,
    val vastAdTagURL: String?
)
