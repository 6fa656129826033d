/*
 * Model for an application's ext object, holding the inventory partner domain and optional custom
 * extension entries.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class APSApplicationExtension internal constructor(
        @Json(name = "inventorypartnerdomain") val inventoryPartnerDomain: String,
        override val customExtensions: StringAnyMap? = null
) : APSExtensible
