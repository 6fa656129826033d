/*
 * Holds a partner asset's media id, consumption type and catalog type.
 */
package com.ixletor.vstb7.platform.model

data class PartnerPlatformAsset (
        val mediaID : String,
        val consumptionType: ConsumptionType,
        val catalogType : String
        )
