package com.ixletor.vstb7.player.ad

import android.view.View
import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Data structure containing an ad overlay view and the UI scope that corresponds to it.
 * @property view Wrapped view.
 * @property uiScope UI scope for [view], represented with integer constants.
 */
data class AdOverlayUIScope(val view: View, @UIScope val uiScope: Int) {

    /**
     * UI-scope identifiers.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(PLAYBACK_CONTROLS_UI_SCOPE, CLOSE_AD_UI_SCOPE, OTHER_UI_SCOPE, NOT_VISIBLE_UI_SCOPE)
    annotation class UIScope

    companion object {
        /**
         * [View] is bounded to playback controls, if playback controls are hidden the view should also be hidden.
         */
        const val PLAYBACK_CONTROLS_UI_SCOPE = 0

        /**
         * [View] is bounded to close icon action, if the user dismisses the controls or closes the ad the view should be hidden.
         */
        const val CLOSE_AD_UI_SCOPE = 1

        /**
         * [View] has a different UI scope.
         */
        const val OTHER_UI_SCOPE = 2

        /**
         * Ad closed [View] cannot be displayed for this ad.
         */
        const val NOT_VISIBLE_UI_SCOPE = 3
    }

    /**
     * Equality uses only view and uiScope, so two wrappers of one View with different scopes are
     * unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdOverlayUIScope) return false

        if (view != other.view) return false
        if (uiScope != other.uiScope) return false

        return true
    }

    /**
     * Hashes the same two fields as equals with the usual 31 multiplier, so equal instances hash
     * equally.
     */
    override fun hashCode(): Int {
        var result = view.hashCode()
        result = 31 * result + uiScope.hashCode()
        return result
    }

    override fun toString(): String {
        return "AdOverlayUIScope(view=$view, uiScope=$uiScope)"
    }
}
