/*
 * Pairs an optional id with a required video, and id and customExtensions default to null.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class APSVideoImpression(
        val id: String? = null,
        val video: APSVideo,
        override val customExtensions: Map<String, Any>? = null
): APSExtensible
