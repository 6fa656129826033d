package com.ixletor.vstb7.performance

/**
 * The performance class that [DevicePerformanceClassifier] gives a device.
 */
enum class DeviceCapability {
    LOW_END,
    MID_RANGE,
    HIGH_END,
}
