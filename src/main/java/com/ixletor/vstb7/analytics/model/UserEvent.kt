/*
 * Lists user events, each paired with the event name sent to reporting.
 */
package com.ixletor.vstb7.analytics.model

/**
 * Event strings differ from constant names in places, such as START_SUBSCRIPTION reporting
 * subscription_initiated, so send event rather than name.
 */
enum class UserEvent(val event: String) {
    SIGN_UP("sign_up"),
    LOGIN("login"),
    LOGOUT("logout"),
    CREATE_PROFILE("create_profile"),
    UPDATE_PROFILE("update_profile"),
    START_SUBSCRIPTION("subscription_initiated"),
    PURCHASE_SUBSCRIPTION("purchase_subscription"),
    CHANGE_SUBSCRIPTION("change_subscription"),
    COMPLETE_PAYMENT("payment_initiated"),
    USER_ACTION_ERROR("user_error"),
    DELETE_PROFILE("delete_profile"),
    PURCHASE_SUBSCRIPTION_CANCEL("purchase_subscription_cancel"),
    PURCHASE_SUBSCRIPTION_FAILURE("purchase_subscription_failure"),
    FORGOT_PASSWORD("forgot_password")
}
