/*
 * Models the analytics user as ReportingData whose data map is a flat key-to-value snapshot. Each
 * optional property is an observable delegate that copies a non-null assigned value into data
 * under a companion key, so callers fill the map by setting properties after construction.
 * Assigning null leaves any earlier entry in place.
 */
package com.ixletor.vstb7.analytics.model

import kotlin.properties.Delegates.observable

/**
 * As a data class, equals, hashCode and copy consider only type.
 */
data class User(var type: UserType) : ReportingData {
    companion object UserDataKey {
        const val USER_ID = "user_id"
        const val USER_TYPE = "user_type"
        const val USER_SUBSCRIPTION_ID = "user_subscription_id"
        const val USER_SUBSCRIPTION_STATUS = "user_subscription_status"
        const val SUBSCRIPTION_PLAN = "subscription_plan"
        const val SUBSCRIPTION_PLAN_ID = "subscription_plan_id"
        const val PROFILE_ID = "profile_id"
        const val PROFILE_TYPE = "profile_type"
        const val BASE_SUBSCRIPTION = "base_subscription"
        const val ACCOUNT_ID = "account_id"
        const val SILENT_LOGIN = "silent_login"
    }

    var id: String? by observable(null) { _, _, new -> new?.let { data[USER_ID] = it } }

    /**
     * The subscription id is always written, and status, plan and plan id only when non-null, so a
     * later subscription without a status keeps the old status entry.
     */
    var subscription: Subscription? by observable(null) { _, _, new ->
        new?.let {
            data[USER_SUBSCRIPTION_ID] = it.subscriptionId
            it.subscriptionStatus?.let { status -> data[USER_SUBSCRIPTION_STATUS] = status.status }
            it.subscriptionPlan?.let { plan -> data[SUBSCRIPTION_PLAN] = plan }
            it.subscriptionPlanID?.let { planID -> data[SUBSCRIPTION_PLAN_ID] = planID }
        }
    }

    var profileID: String? by observable(null) { _, _, new -> new?.let { data[PROFILE_ID] = it } }

    var profileType: String? by observable(null) { _, _, new -> new?.let { data[PROFILE_TYPE] = it } }

    var baseSubscription: String? by observable(null) { _, _, new -> new?.let { data[BASE_SUBSCRIPTION] = it } }

    var accountID: String? by observable(null) { _, _, new -> new?.let { data[ACCOUNT_ID] = it } }

    /**
     * Unlike the nullable properties, every assignment is written, false included.
     */
    var silentLogin: Boolean by observable(false) { _, _, new -> data[SILENT_LOGIN] = new }

    override val data: MutableMap<String, Any> = mutableMapOf()

    /**
     * Delegates start at null and false and fire only on later sets, so this block seeds USER_TYPE
     * and SILENT_LOGIN. USER_TYPE is written only here, so reassigning type later leaves data
     * unchanged.
     */
    init {
        this.id?.let { data[USER_ID] = it }
        data[USER_TYPE] = this.type.type

        profileID?.let { data[PROFILE_ID] = it }
        profileType?.let { data[PROFILE_TYPE] = it }

        this.subscription?.let {
            data[USER_SUBSCRIPTION_ID] = it.subscriptionId
            it.subscriptionStatus?.let { status -> data[USER_SUBSCRIPTION_STATUS] = status.status }
            it.subscriptionPlan?.let { plan -> data[SUBSCRIPTION_PLAN] = plan }
            it.subscriptionPlanID?.let { planID -> data[SUBSCRIPTION_PLAN_ID] = planID }
        }

        this.baseSubscription?.let { data[BASE_SUBSCRIPTION] = it }

        this.accountID?.let { data[ACCOUNT_ID] = it }

        data[SILENT_LOGIN] = this.silentLogin
    }
}
