/*
 * Suspends while device capabilities are classified, then discards the result.
 */
package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.performance.DevicePerformanceClassifier

internal suspend inline fun CorePlayer.loadDeviceCapabilities() {
    DevicePerformanceClassifier.getDeviceCapabilities()
}
