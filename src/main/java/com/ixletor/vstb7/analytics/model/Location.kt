package com.ixletor.vstb7.analytics.model

import java.util.Locale

/**
 * The device location allows to determine the geographical origin of playback session.
 * Fill the postal code or latitude/longitude to improve quality of analytics by passing this object to [MediaRequest].
 * @property[postalCode] Postal code of end user.
 * @property[latitude] Latitude of end user.
 * @property[longitude] Longitude of end user.
 *
 */
data class Location(
    val postalCode: String? = null,
    val latitude: Float? = null,
    val longitude: Float? = null
) : ReportingData {

    /**
     * Filled once in init and not a constructor property, so equals, hashCode and copy ignore it;
     * copy() reruns init and rebuilds it from the new values.
     */
    override val data = mutableMapOf<String, Any>()

    init {
        postalCode?.let { data[POSTAL_CODE] = it }
        latitude?.let { data[LATITUDE] = getRoundedLocationValue(it) }
        longitude?.let { data[LONGITUDE] = getRoundedLocationValue(it) }
    }

    /**
     * Rounds to two decimals and reports text, e.g. 43.65321f becomes "43.65".
     */
    private fun getRoundedLocationValue(value: Float): String {
        return String.format(Locale.US, "%.2f", value)
    }

    companion object {
        const val POSTAL_CODE = "postal_code"
        const val LATITUDE = "latitude"
        const val LONGITUDE = "longitude"
    }
}
