package com.ixletor.vstb7.analytics.session.user

import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.ReportingSessionType
import com.ixletor.vstb7.analytics.model.User
import com.ixletor.vstb7.analytics.model.UserError
import com.ixletor.vstb7.analytics.model.UserEvent
import com.ixletor.vstb7.analytics.session.AnalyticsSession
import com.ixletor.vstb7.analytics.session.AnalyticsSession.State
import com.ixletor.vstb7.analytics.session.AnalyticsSessionErrorEventPublisher
import com.ixletor.vstb7.analytics.session.app.ApplicationSession
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger

/**
 * Session for managing user-related events and metadata in the analytics system.
 *
 * Tracks login, logout, signup, password reset, profile changes, and subscription activities.
 *
 * @param isAnalyticsSystemConnected Whether the analytics system is connected.
 * @param configs List of [AnalyticsReporter.Configuration] for event reporting.
 * @param state Current [AnalyticsSession.State] of the session.
 * @param logger [Logger] used by the session.
 */
@UnstableApi
class UserSession(
    override var isAnalyticsSystemConnected: Boolean,
    override var configs: List<AnalyticsReporter.Configuration>,
    override var state: State,
    override var logger: Logger
) : AnalyticsSession<Unit, Error>, UserAction, AnalyticsSessionErrorEventPublisher<UserError, User> {

    /**
     * Reports a user-related event to all analytics reporters.
     *
     * @param event The [UserEvent] to report (e.g., LOGIN, LOGOUT, SIGNUP, etc.).
     * @param error Optional [UserError] if the event is an error event.
     * @param user Optional [User] for metadata updates.
     */
    private fun reportEvent(event: UserEvent, error: UserError? = null, user: User? = null) {
        // Error events carry only error.data and the user is not reported here, so addErrorEvent
        // sends the metadata itself.
        if (error != null) {
            ApplicationSession.instance.analyticsReporters.forEach { analyticsReporter ->
                analyticsReporter.reportEvent(event.event, error.data)
            }
        } else {
            ApplicationSession.instance.analyticsReporters.forEach { analyticsReporter ->
                if (analyticsReporter.provider == AnalyticsReporter.Provider.NEWRELIC) {
                    // For NEWRELIC reporters the user metadata goes out before the event; for
                    // every other provider it follows the event.
                    user?.let {
                        // Only this loop's reporter receives the metadata, so each reporter gets
                        // it once.
                        analyticsReporter.reportMetadata(ReportingSessionType.APPLICATION, it.data.map { entry ->
                            entry.key to entry.value.toString()
                        }.toMap())
                    }
                    analyticsReporter.reportEvent(event.event)
                } else {
                    analyticsReporter.reportEvent(event.event)
                    user?.let {
                        analyticsReporter.reportMetadata(ReportingSessionType.APPLICATION, it.data.map { entry ->
                            entry.key to entry.value.toString()
                        }.toMap())
                    }
                }

            }
        }
    }

    /**
     * Sends a metadata update for the user to all analytics reporters.
     *
     * @param user The [User] containing metadata to update.
     */
    private fun reportMetadataUpdate(user: User) {
        // Every value is flattened with toString, so nested maps or lists arrive as their string
        // form; an empty data map still sends an empty update.
        user.data.map { entry ->
            entry.key to entry.value.toString()
        }.toMap().let {
            // Always reported under the APPLICATION session type.
            ApplicationSession.instance.analyticsReporters.forEach { analyticsReporter ->
                analyticsReporter.reportMetadata(ReportingSessionType.APPLICATION, it)
            }
        }
    }

    /**
     * Handles user subscription change event.
     */
    override fun changeSubscription(user: User) {
        // Calls made while disconnected, before start or after stop are dropped without logging or
        // queuing.
        if (isAnalyticsSystemConnected && state == State.STARTED) {
            reportEvent(UserEvent.CHANGE_SUBSCRIPTION, user = user)
        }
    }

    /**
     * Handles user payment completion event.
     */
    override fun completePayment(user: User) {
        if (isAnalyticsSystemConnected && state == State.STARTED) {
            reportEvent(UserEvent.COMPLETE_PAYMENT, user = user)
        }
    }

    /**
     * Handles profile creation event.
     */
    override fun createProfile(user: User) {
        if (isAnalyticsSystemConnected && state == State.STARTED) {
            reportEvent(UserEvent.CREATE_PROFILE, user = user)
        }
    }

    /**
     * Handles profile deletion event.
     */
    override fun deleteProfile(user: User) {
        if (isAnalyticsSystemConnected && state == State.STARTED) {
            reportEvent(UserEvent.DELETE_PROFILE, user = user)
        }
    }

    /**
     * Handles forgot password event.
     */
    override fun forgotPassword(user: User) {
        if (isAnalyticsSystemConnected && state == State.STARTED) {
            reportEvent(UserEvent.FORGOT_PASSWORD, user = user)
        }
    }

    /**
     * Handles user login event.
     */
    override fun login(user: User) {
        if (isAnalyticsSystemConnected && state == State.STARTED) {
            reportEvent(UserEvent.LOGIN, user = user)
        }
    }

    /**
     * Handles user logout event.
     */
    override fun logout(user: User) {
        if (isAnalyticsSystemConnected && state == State.STARTED) {
            reportEvent(UserEvent.LOGOUT, user = user)
        }
    }

    /**
     * Handles user subscription purchase event.
     */
    override fun purchaseSubscription(user: User) {
        if (isAnalyticsSystemConnected && state == State.STARTED) {
            reportEvent(UserEvent.PURCHASE_SUBSCRIPTION, user = user)
        }
    }

    /**
     * Handles user subscription purchase cancel event.
     */
    override fun purchaseSubscriptionCancel(user: User) {
        if (isAnalyticsSystemConnected && state == State.STARTED) {
            reportEvent(UserEvent.PURCHASE_SUBSCRIPTION_CANCEL, user = user)
        }
    }

    /**
     * Handles user subscription purchase failure event.
     */
    override fun purchaseSubscriptionFailure(user: User) {
        if (isAnalyticsSystemConnected && state == State.STARTED) {
            reportEvent(UserEvent.PURCHASE_SUBSCRIPTION_FAILURE, user = user)
        }
    }

    /**
     * Handles user signup event.
     */
    override fun signup(user: User) {
        if (isAnalyticsSystemConnected && state == State.STARTED) {
            reportEvent(UserEvent.SIGN_UP, user = user)
        }
    }

    /**
     * Handles user subscription start event.
     */
    override fun startSubscription(user: User) {
        if (isAnalyticsSystemConnected && state == State.STARTED) {
            reportEvent(UserEvent.START_SUBSCRIPTION, user = user)
        }
    }

    /**
     * Stops the user session.
     */
    override fun stop(error: Error?) {
        // The error is ignored; only the state changes, after which every user call is dropped.
        state = State.STOPPED
    }

    /**
     * Handles user metadata update event.
     */
    override fun updateMetadata(user: User) {
        if (isAnalyticsSystemConnected && state == State.STARTED) {
            // Metadata only; no UserEvent is reported for this call.
            reportMetadataUpdate(user)
        }
    }

    /**
     * Handles user profile update event.
     */
    override fun updateProfile(user: User) {
        if (isAnalyticsSystemConnected && state == State.STARTED) {
            reportEvent(UserEvent.UPDATE_PROFILE, user = user)
        }
    }

    /**
     * The user is optional; when null only the error event is reported.
     */
    override fun addErrorEvent(error: UserError, value: User?) {
        if (isAnalyticsSystemConnected && state == State.STARTED) {
            reportEvent(UserEvent.USER_ACTION_ERROR, error, value)
            // Sent after the error event because the error branch of reportEvent never reports
            // user metadata.
            value?.let {
                reportMetadataUpdate(it)
            }
        }
    }

    /**
     * Starts the user session.
     */
    override fun start(value: Unit) {
        // Reporting also needs isAnalyticsSystemConnected to be true.
        state = State.STARTED
    }

}
