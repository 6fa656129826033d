/*
 * Declares the four process lifecycle hooks that AppProcessLifecycleObserver invokes; each default
 * body only logs a warning, so implementers override just the events they need.
 */
package com.ixletor.vstb7.util

import com.ixletor.vstb7.internal.FoundationInternals

interface AppLifecycleEventCallback {

    fun onAppPaused() {
        FoundationInternals.logger.warn { "OnAppPaused" }
    }

    fun onAppResumed() {
        FoundationInternals.logger.warn { "OnAppResumed" }
    }

    fun onAppBackground() {
        FoundationInternals.logger.warn { "OnAppBackground" }
    }

    fun onAppForeground() {
        FoundationInternals.logger.warn { "OnAppForeground" }
    }
}
