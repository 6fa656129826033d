/*
 * Holds the US privacy regulation extension under the JSON key ext, plus optional extra key-value
 * pairs.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)

data class APSRegulation(
    /**
     * US Privacy Regulation Extension
     */
    @Json(name = "ext")
    val extension: APSRegulationExtension,

    override val customExtensions: Map<String, Any?>? = null
) : APSExtensible
