package com.ixletor.vstb7.analytics.model

/**
 * User's subscription information
 */
data class Subscription(
    /**
     * Id of the subscription.
     */
    val subscriptionId: String,

    /**
     * Status of the subscription.
     */
    val subscriptionStatus: SubscriptionStatus? = null,

    /**
     * Subscription plan.
     */
    val subscriptionPlan: String? = null,

    /**
     * Subscription plan Id.
     */
    val subscriptionPlanID: String? = null
)
