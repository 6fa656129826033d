/*
 * Enumerates ad playback, ad break and interaction events, each constant pairing a readable label
 * in eventType with an optional string map in data for event details.
 */
package com.ixletor.vstb7.player.ad

enum class AdTrackingEvent (
    val eventType : String
){
    /**
     * The label differs from the constant name: AD_STARTED_EVENT.name is "AD_STARTED_EVENT" while
     * its eventType is "Ad Started".
     */
    AD_UNKNOWN_EVENT(eventType = "Unknown"),
    ALL_ADS_LOADED_EVENT("All Ads Loaded"),
    ALL_ADS_COMPLETED_EVENT("All Ads Completed"),
    AD_CUEPOINTS_CHANGED_EVENT("Ad Cuepoints Changed"),
    AD_PERIOD_STARTED_EVENT("Ad Period Started"),
    AD_PERIOD_ENDED_EVENT("Ad Period Ended"),
    AD_BREAK_FETCH_ERROR_EVENT("Ad Break Fetch Error"),
    AD_BREAK_READY_EVENT("Ad Break Ready"),
    AD_BREAK_STARTED_EVENT("Ad Break Started"),
    AD_BUFFERING_EVENT("Ad Buffering"),
    AD_STARTED_EVENT("Ad Started"),
    AD_FIRST_QUARTILE_EVENT("Ad First Quartile"),
    AD_MIDPOINT_EVENT("Ad Midpoint"),
    AD_THIRD_QUARTILE_EVENT("Ad Third Quartile"),
    AD_PAUSED_EVENT("Ad Paused"),
    AD_RESUMED_EVENT("Ad Resumed"),
    AD_MUTED_EVENT("Ad Muted"),
    AD_UNMUTED_EVENT("Ad Unmuted"),
    AD_ENDED_EVENT("Ad Ended"),
    AD_BREAK_ENDED_EVENT("Ad Break Ended"),
    AD_SKIPPED_EVENT("Ad Skipped"),
    AD_SKIPPABLE_STATE_CHANGED_EVENT("Ad Skippable State Changed"),
    AD_PLAYER_EXPANDED_EVENT("Ad Player Expanded"),
    AD_PLAYER_COLLAPSED_EVENT("Ad Player Collapsed"),
    AD_EXPANDED_EVENT("Ad Expanded"),
    AD_COLLAPSED_EVENT("Ad Collapsed"),
    AD_TAPPED_EVENT("Ad Tapped"),
    AD_ICON_TAPPED_EVENT("Ad Icon Tapped"),
    AD_ICON_FALLBACK_IMAGE_CLOSED_EVENT("Ad Icon Fallback Image Closed"),
    AD_CLICKED_EVENT("Ad Clicked"),
    AD_AUXILIARY_DATA_EVENT("Ad Auxiliary Data");

    /**
     * Each constant exists once per process, so assigning data replaces whatever an earlier event
     * of the same kind stored; it is null until first set.
     */
    var data: Map<String, String>? = null

    companion object {
        const val CLICKED_AD_REDIRECT_URL = "clickedAdRedirectUrl"
    }
}
