package com.ixletor.vstb7.analytics.model

/**
 * How the user got to this specific playback.
 */
enum class PlaybackSourceType(val type: String) {
    /** User chose this content from the main carousel. */
    CAROUSEL("carousel"),

    /** Content was selected and played from the up next or suggested next playlist. */
    SUGGESTED_NEXT("suggested-next"),

    /** User chose this content from a personalized recommendation. */
    RECOMMENDATION("recommendation"),

    /** User chose this content from search results. */
    SEARCH("search"),

    /** User chose this content from the channels area. */
    CHANNELS("channels"),

    /** User chose this content from the continue watching area. */
    CONTINUE_WATCHING("continue-watching"),

    /** User chose this content from the user’s list area. */
    MY_LIST("my-list"),

    /** The system started playing content on the home page/carousel area because the user didn't do anything. */
    HOME_AUTOPLAY("home-autoplay"),

    /** The system started playing content on the details page because the user didn’t do anything. */
    DETAILS_AUTOPLAY("details-autoplay"),

    /** User chose this content from the content details page. */
    CONTENT_DETAILS("content-details"),

    /** Content was opened through a deeplink. */
    DEEPLINK("deeplink"),

    /** Content was opened through a referral. */
    REFERRAL("referral")
}
