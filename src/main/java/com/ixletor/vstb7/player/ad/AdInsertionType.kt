package com.ixletor.vstb7.player.ad

/**
 * Type of ad insertion.
 */
enum class AdInsertionType {
    /**
     * Client-Side Ad Insertion
     */
    CSAI,

    /**
     * Server-Side Ad Insertion
     */
    SSAI,
}
