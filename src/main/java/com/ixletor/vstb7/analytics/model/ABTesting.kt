/*
 * Records one A/B experiment assignment as reporting data by copying both ids into the data map
 * under the two fixed keys below.
 */
package com.ixletor.vstb7.analytics.model

data class ABTesting(
        val experimentID: String,
        val variantID: String
) : ReportingData {
    override val data: MutableMap<String, Any> = mutableMapOf()

    /**
     * This runs on each construction, and that includes copy().
     */
    init {
        data[AB_TESTING_EXPERIMENT_ID] = experimentID
        data[AB_TESTING_VARIANT_ID] = variantID
    }

    companion object ABTestingDataKey{
        const val AB_TESTING_EXPERIMENT_ID = "experiment_id"
        const val AB_TESTING_VARIANT_ID = "variant_id"
    }
}
