/*
 * Holds optional details about where a user is in the app and turns them into a key-value map for
 * analytics reporting as a ReportingData. Each constructor field is copied into data under its own
 * snake_case key from the companion object, and null fields are left out. The map is filled once,
 * when the object is built. Later changes to the map do not write back to the fields, and copy()
 * builds a fresh map.
 */
package com.ixletor.vstb7.analytics.model

data class UserJourney(
    val pageID: String? = null,
    val storefrontID: String? = null,
    val storefrontName: String? = null,
    val tabID: String? = null,
    val tabName: String? = null,
    val containerID: String? = null,
    val containerName: String? = null,
    val collectionID: String? = null,
    val collectionName: String? = null,
    val verticalPosition: Int? = null,
    val horizontalPosition: Int? = null,
    val currentScreen: String? = null,
    val searchItemPosition: Int? = null,
    val prefDownloadOnWifiOnly: Boolean? = null,
    val priceCode : String? = null
) : ReportingData {

    /**
     * Only non-null fields are added, so a journey with tabID "t1" and verticalPosition 3 gives
     * {"tab_id": "t1", "vertical_position": 3}. Ints and Booleans keep their own types and are not
     * turned into strings. This map is not a constructor property, so equals, hashCode and
     * toString leave it out.
     */
    override val data: MutableMap<String, Any> = mutableMapOf<String, Any>().apply {
        pageID?.let { put(PAGE_ID, it) }
        storefrontID?.let { put(STOREFRONT_ID, it) }
        storefrontName?.let { put(STOREFRONT_NAME, it) }
        tabID?.let { put(TAB_ID, it) }
        tabName?.let { put(TAB_NAME, it) }
        containerID?.let { put(CONTAINER_ID, it) }
        containerName?.let { put(CONTAINER_NAME, it) }
        collectionID?.let { put(COLLECTION_ID, it) }
        collectionName?.let { put(COLLECTION_NAME, it) }
        verticalPosition?.let { put(VERTICAL_POSITION, it) }
        horizontalPosition?.let { put(HORIZONTAL_POSITION, it) }
        currentScreen?.let { put(CURRENT_SCREEN, it) }
        searchItemPosition?.let { put(SEARCH_ITEM_POSITION, it) }
        prefDownloadOnWifiOnly?.let { put(PREF_DOWNLOAD_ON_WIFI_ONLY, it) }
        priceCode?.let { put(PRICE_CODE, it) }
    }

    /**
     * Key names written into data, one for each constructor field.
     */
    companion object {
        const val PAGE_ID = "page_id"
        const val STOREFRONT_ID = "storefront_id"
        const val STOREFRONT_NAME = "storefront_name"
        const val TAB_ID = "tab_id"
        const val TAB_NAME = "tab_name"
        const val CONTAINER_ID = "container_id"
        const val CONTAINER_NAME = "container_name"
        const val COLLECTION_ID = "collection_id"
        const val COLLECTION_NAME = "collection_name"
        const val VERTICAL_POSITION = "vertical_position"
        const val HORIZONTAL_POSITION = "horizontal_position"
        const val CURRENT_SCREEN = "current_screen"
        const val SEARCH_ITEM_POSITION = "search_item_position"
        const val PREF_DOWNLOAD_ON_WIFI_ONLY = "pref_download_on_wifi_only"
        const val PRICE_CODE = "price_code"
    }
}
