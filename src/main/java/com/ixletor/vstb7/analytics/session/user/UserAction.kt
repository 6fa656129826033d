/*
 * Declares one callback per user activity, each receiving the User it concerns, so an
 * implementation can decide for each activity what to report and whether to report anything.
 */
package com.ixletor.vstb7.analytics.session.user

import com.ixletor.vstb7.analytics.model.User

interface UserAction {
    fun changeSubscription(user: User)
    fun completePayment(user: User)
    fun createProfile(user: User)
    fun deleteProfile(user: User)
    fun forgotPassword(user: User)
    fun login(user: User)
    fun logout(user: User)
    fun purchaseSubscription(user: User)
    fun purchaseSubscriptionCancel(user: User)
    fun purchaseSubscriptionFailure(user: User)
    fun signup(user: User)
    fun startSubscription(user: User)
    fun updateMetadata(user: User)
    fun updateProfile(user: User)
}
