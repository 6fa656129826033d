package com.ixletor.vstb7.player.audio.browser.notification

import android.app.PendingIntent
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.RequiresApi
import androidx.media3.common.util.UnstableApi
import com.ixletor.vstb7.util.getApplicationContext

/**
 * Each instance built without an explicit ID draws its own value in 1..10000 inclusive, so two
 * default instances may differ or collide. Reading the channel default needs the application
 * context to be available at construction time.
 */
@UnstableApi
data class PlayerNotificationProperties(
    /**
     * Unique ID that identifies this notification instance.
     *
     * By default, [playerNotificationID] is a random number between 1 and 10000.
     * */
    val playerNotificationID: Int = (1..10000L).random().toInt(),

    /**
     * Channel ID for the notification. Defaults to the application's package name.
     * */
    val playerNotificationChannelID: String = getApplicationContext().packageName,

    /**
     * Pending intent for the notification. `null` by default.
     * */
    val pendingIntent: PendingIntent? = null,

    /**
     * Toggles visibility of "rewind" action button in the notification. `showRewindAction = true`
     * by default.
     * */
    val showRewindAction: Boolean = true,

    /**
     * Toggles visibility of "fastforward" action button in the notification. `showFastForwardAction = true`
     * by default.
     * */
    val showFastForwardAction: Boolean = true,

    /**
     * Toggles visibility of "rewind" action button in the compact view of notification. `showRewindActionInCompactView = true`
     * by default.
     * */
    val showRewindActionInCompactView: Boolean = true,

    /**
     * Toggles visibility of "fastforward" action button in the compact view of notification. `showFastForwardActionInCompactView = true`
     * by default.
     * */
    val showFastForwardActionInCompactView: Boolean = true,

    /**
     * Toggles visibility of "previous" action button in the notification. `showPreviousAction = true`
     * by default.
     * */
    val showPreviousAction: Boolean = true,

    /**
     * Toggles visibility of "next" action button in the notification. `showNextAction = true`
     * by default.
     * */
    val showNextAction: Boolean = true,

    /**
     * Toggles visibility of "play/pause" action button in the notification. `showPlayPauseActions = true`
     * by default.
     * */
    val showPlayPauseActions: Boolean = true,

    /**
     * Toggles visibility of "stop" action button in the notification. `showStopAction = false`
     * by default.
     * */
    val showStopAction: Boolean = false,

    /**
     * Toggles visibility of "play/pause" action button in the notification for a LIVE stream.
     * `showPlayPauseActionsForLive = false` by default.
     * */
    val showPlayPauseActionsForLive: Boolean = false,

    /**
     * Toggles visibility of "stop" action button in the notification for a LIVE stream.
     * `showStopActionForLive = true` by default.
     * */
    val showStopActionForLive: Boolean = true
) : Parcelable {
    /**
     * Fields are read positionally, so this order must match writeToParcel exactly. The ten
     * booleans follow the same sequence as the constructor parameters. readString()!! throws if no
     * channel ID string was written.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readParcelable(PendingIntent::class.java.classLoader),
        parcel.maybeReadBooleanAsString(),
        parcel.maybeReadBooleanAsString(),
        parcel.maybeReadBooleanAsString(),
        parcel.maybeReadBooleanAsString(),
        parcel.maybeReadBooleanAsString(),
        parcel.maybeReadBooleanAsString(),
        parcel.maybeReadBooleanAsString(),
        parcel.maybeReadBooleanAsString(),
        parcel.maybeReadBooleanAsString(),
        parcel.maybeReadBooleanAsString()
    )

    /**
     * No file descriptors are flagged in the written contents.
     */
    override fun describeContents(): Int = 0

    /**
     * Write order is the contract with the parcel constructor. Adding, removing or reordering a
     * field here requires the same change there.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int): Unit = parcel.run {
        writeInt(playerNotificationID)
        writeString(playerNotificationChannelID)
        writeParcelable(pendingIntent, flags)
        // The string form is "true" or "false" from toString(), used only below API 29. The
        // device's SDK level picks the format on both the write and read side.
        maybeWriteBooleanAsString(showRewindAction, showRewindAction.toString())
        maybeWriteBooleanAsString(showFastForwardAction, showFastForwardAction.toString())
        maybeWriteBooleanAsString(showRewindActionInCompactView, showRewindActionInCompactView.toString())
        maybeWriteBooleanAsString(showFastForwardActionInCompactView, showFastForwardActionInCompactView.toString())
        maybeWriteBooleanAsString(showPreviousAction, showPreviousAction.toString())
        maybeWriteBooleanAsString(showNextAction, showNextAction.toString())
        maybeWriteBooleanAsString(showPlayPauseActions, showPlayPauseActions.toString())
        maybeWriteBooleanAsString(showStopAction, showStopAction.toString())
        maybeWriteBooleanAsString(showPlayPauseActionsForLive, showPlayPauseActionsForLive.toString())
        maybeWriteBooleanAsString(showStopActionForLive, showStopActionForLive.toString())
    }

    /**
     * Defaults mirror the constructor defaults. The builder draws its own random ID, independent
     * of the data class default.
     */
    class Builder {
        private var playerNotificationID: Int = (1..10000L).random().toInt()
        private var playerNotificationChannelID: String = getApplicationContext().packageName
        private var pendingIntent: PendingIntent? = null
        private var showRewindAction = true
        private var showFastForwardAction = true
        private var showRewindActionInCompactView = true
        private var showFastForwardActionInCompactView = true
        private var showPreviousAction = true
        private var showNextAction = true
        private var showPlayPauseActions = true
        private var showStopAction = false
        /**
         * Named without "For", but build() passes it as showPlayPauseActionsForLive.
         */
        private var showPlayPauseActionsLive = false
        private var showStopActionForLive = true

        fun pendingIntent(pendingIntent: PendingIntent?) = apply { this.pendingIntent = pendingIntent }
        fun playerNotificationChannelId(playerNotificationChannelId: String) = apply { this.playerNotificationChannelID = playerNotificationChannelId }
        fun playerNotificationId(playerNotificationId: Int) = apply { this.playerNotificationID = playerNotificationId }
        fun showFastForwardAction(showFastForwardAction: Boolean) = apply { this.showFastForwardAction = showFastForwardAction }
        fun showFastForwardActionInCompactView(showFastForwardActionInCompactView: Boolean) = apply { this.showFastForwardActionInCompactView = showFastForwardActionInCompactView }
        fun showNextAction(showNextAction: Boolean) = apply { this.showNextAction = showNextAction }
        fun showPlayPauseActions(showPlayPauseActions: Boolean) = apply { this.showPlayPauseActions = showPlayPauseActions }
        fun showPlayPauseActionsLive(showPlayPauseActionsLive: Boolean) = apply { this.showPlayPauseActionsLive = showPlayPauseActionsLive }
        fun showPreviousAction(showPreviousAction: Boolean) = apply { this.showPreviousAction = showPreviousAction }
        fun showRewindAction(showRewindAction: Boolean) = apply { this.showRewindAction = showRewindAction }
        fun showRewindActionInCompactView(showRewindActionInCompactView: Boolean) = apply { this.showRewindActionInCompactView = showRewindActionInCompactView }
        fun showStopAction(showStopAction: Boolean) = apply { this.showStopAction = showStopAction }
        fun showStopActionForLive(showStopActionForLive: Boolean) = apply { this.showStopActionForLive = showStopActionForLive }
        /**
         * Arguments are positional and must follow the constructor's parameter order. Swapping two
         * booleans compiles silently.
         */
        fun build() = PlayerNotificationProperties(playerNotificationID, playerNotificationChannelID, pendingIntent, showRewindAction, showFastForwardAction, showRewindActionInCompactView, showFastForwardActionInCompactView, showPreviousAction, showNextAction, showPlayPauseActions, showStopAction, showPlayPauseActionsLive, showStopActionForLive)
    }

    /**
     * Android looks up the Parcelable creator through the static field named CREATOR, so the
     * companion keeps this name.
     */
    companion object CREATOR : Parcelable.Creator<PlayerNotificationProperties> {
        @RequiresApi(Build.VERSION_CODES.Q)
        override fun createFromParcel(parcel: Parcel): PlayerNotificationProperties {
            return PlayerNotificationProperties(parcel)
        }

        override fun newArray(size: Int): Array<PlayerNotificationProperties?> {
            return arrayOfNulls(size)
        }
    }
}
