/*
 * Holds one subtitle track's source URL, language, display label, MIME type and default/embedded
 * flags.
 */
package com.news.graytv

data class SubtitleTrack(
    val id: String,
    val url: String,
    val language: String,
    val label: String,
    val mimeType: String,
    val isDefault: Boolean,
    val isEmbedded: Boolean
)
