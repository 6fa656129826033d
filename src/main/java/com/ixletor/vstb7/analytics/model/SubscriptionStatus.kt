/*
 * Lists subscription states, each carrying a lowercase status string; Subscription may hold one.
 */
package com.ixletor.vstb7.analytics.model

enum class SubscriptionStatus(val status: String) {
    ACTIVE("active"),
    FREE("free"),
    GRACE("grace"),
    CANCELLED("cancelled"),
    EXPIRED("expired")
}
