/*
 * Carries a slot ID read from the JSON key "slotId", plus customExtensions, which defaults to
 * null.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class APSVideoExtension(
        @Json(name = "slotId") val slotID: String,
        override val customExtensions: Map<String, Any>? = null
): APSExtensible
