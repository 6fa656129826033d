package com.ixletor.vstb7.analytics.model

/**
 * Location of a sports venue; all three fields are required, non-null strings.
 */
data class SportVenue(
    /**
     * The name of the venue.
     */
    val venueName: String,

    /**
     * The city of the venue.
     */
    val venueCity: String,

    /**
     * The country of the venue.
     */
    val venueCountry: String
)
