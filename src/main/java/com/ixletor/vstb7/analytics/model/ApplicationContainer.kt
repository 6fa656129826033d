/*
 * Mirrors a container's id and name into the ReportingData map at construction, under the keys in
 * its companion object, so both entries are always present.
 */
package com.ixletor.vstb7.analytics.model

/**
 * Application container information
 */
data class ApplicationContainer(
    val id: String,
    val name: String,
) : ReportingData {
    override val data: MutableMap<String, Any> = mutableMapOf()

    init {
        data[CONTAINER_ID] = id
        data[CONTAINER_NAME] = name
    }

    companion object ApplicationContainerDataKey {
        const val CONTAINER_ID = "container_id"
        const val CONTAINER_NAME = "container_name"
    }
}
