package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every property is non-null and has no default, so the generated adapter rejects a response that
 * is missing any field or has it set to null.
 */
@JsonClass(generateAdapter = true)
data class APSBidResponse (
    // Bid response response-level extension.
    @Json(name = "ext") val extension: APSResponseExtension,
    // Currency of the bid price.
    @Json(name = "cur") val currency: String,
    // Instrumentation pixel URL.
    @Json(name = "instrPixelURL") val instrPixelURL: String,
    // ID of the bid response.
    val id: String,
    @Json(name = "seatbid") val seatBids: List<APSSeatBid>
) {

    /**
     * These are string keys only; nothing in this class reads them.
     */
    companion object {
        /**
         * The key that holds the Amazon slots.
         */
        const val AMAZON_SLOTS_KEY = "amznslots"

        /**
         * The key that holds the BrM id.
         */
        const val AMAZON_BRM_ID_KEY = "amznbrmId"

        /**
         * The key that holds the Amazon region.
         */
        const val AMAZON_REGION_KEY = "amznregion"
    }
}
