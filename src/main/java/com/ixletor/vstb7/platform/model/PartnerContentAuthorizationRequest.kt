/*
 * Request body asking to authorize one content item; deviceType is sent as deviceName and
 * consumptionType as contentTypeId. The nested Builder collects values through chained setters,
 * and build validates them: contentID must be non-empty and consumption and catalog type must have
 * been set, while device type defaults to androidmobile and device id to an empty string.
 */
package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class PartnerContentAuthorizationRequest(
    @Json(name = "deviceName") val deviceType: String,
    @Json(name = "deviceId") val deviceID: String,
    @Json(name = "contentId") val contentID: String,
    @Json(name = "contentTypeId") val consumptionType: ConsumptionType,
    @Json(name = "catalogType") val catalogType: String,
) {
    @Keep
    class Builder {
        private var deviceType: String = "androidmobile"
        /**
         * build never checks this, so an empty device id is sent as is.
         */
        private var deviceID: String = ""
        private var contentID: String = ""
        private var consumptionType: ConsumptionType? = null
        private var catalogType: String? = null

        fun build(): PartnerContentAuthorizationRequest {
            // An empty content id throws IllegalStateException, while the two unset fields below
            // throw IllegalArgumentException.
            if (contentID.isEmpty()) {
                throw IllegalStateException("contentID cannot be empty")
            }

            return PartnerContentAuthorizationRequest(
                deviceType = deviceType,
                deviceID = deviceID,
                contentID = contentID,
                consumptionType = consumptionType
                    ?: throw IllegalArgumentException("contentType must be specified"),
                catalogType = catalogType
                    ?: throw IllegalArgumentException("catalogType must be specified"),
            )
        }

        /**
         * Each setter returns the same builder so calls chain; later calls overwrite earlier
         * values.
         */
        fun deviceType(deviceType: String): Builder = apply { this.deviceType = deviceType }

        fun deviceID(deviceID: String): Builder = apply { this.deviceID = deviceID }

        fun contentID(contentID: String): Builder = apply { this.contentID = contentID }

        fun consumptionType(consumptionType: ConsumptionType): Builder =
            apply { this.consumptionType = consumptionType }

        fun catalogType(catalogType: String): Builder = apply { this.catalogType = catalogType }
    }
}
