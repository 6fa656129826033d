/*
 * Wraps application metadata and mirrors it into the ReportingData map at construction, using the
 * key names declared in the companion object.
 */
package com.ixletor.vstb7.analytics.model

/**
 * Application metadata for reporting
 */
data class Application(
    val name: String,
    val version: String,
    val buildVersion: String,
    val product: String? = null,
    val displayLanguage: String? = null,
    val property: String? = null,
    val station: String? = null,
) : ReportingData {
    /**
     * Being in the class body, it is left out of the data class equals, hashCode and toString.
     */
    override val data: MutableMap<String, Any> = mutableMapOf()

    init {
        // The three required fields always get entries; each optional one is added only when
        // non-null, so Application("a", "1", "7") yields a three-entry map.
        data[APP_NAME] = name
        data[APP_VERSION] = version
        data[APP_BUILD_VERSION] = buildVersion
        product?.let { data[APP_PRODUCT] = it }
        displayLanguage?.let { data[DISPLAY_LANGUAGE] = it }
        property?.let { data[PROPERTY] = it }
        station?.let { data[STATION] = it }
    }

    companion object ApplicationDataKey {
        const val APP_NAME = "app_name"
        const val APP_VERSION = "app_version"
        const val APP_BUILD_VERSION = "app_build"
        const val APP_PRODUCT = "product"
        const val APP_PLAYER_NAME = "player_name"
        const val DISPLAY_LANGUAGE = "display_language"
        const val PROPERTY = "property"
        const val STATION = "station"
        const val QP_SDK_VERSION = "qp_sdk_version"
    }
}
