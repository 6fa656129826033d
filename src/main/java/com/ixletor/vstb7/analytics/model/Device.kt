/*
 * Turns device details into a flat key–value map for analytics reporting. The platform type is
 * always written. Each optional field is added under its key only when it is non-null, so absent
 * values leave no key at all.
 */
package com.ixletor.vstb7.analytics.model

import com.ixletor.vstb7.performance.DeviceCapability

data class Device(val platformType: PlatformType, var platformName: PlatformName? = null, var deviceId: String? = null,
                  val customDeviceManufacturer: String? = null, val customDeviceName: String? = null,
                  val deviceCapability: DeviceCapability? = null) : ReportingData {

    override val data = mutableMapOf<String, Any>()

    companion object DeviceDataKey {
        const val PLATFORM_TYPE = "platform_type"
        const val PLATFORM_NAME = "platform_name"
        const val DEVICE_ID = "qp_global_id"
        const val CUSTOM_DEVICE_MANUFACTURER = "custom_device_mfg"
        const val CUSTOM_DEVICE_NAME = "custom_device_name"
        const val DEVICE_CAPABILITY = "device_capability"
    }

    /**
     * The map is filled only once, here, so later assignments to platformName or deviceId leave
     * data unchanged; deviceCapability is stored as the object itself, not as a string.
     */
    init {
        data[PLATFORM_TYPE] = platformType.type
        platformName?.let { data[PLATFORM_NAME] = it.platformName }
        deviceId?.let { data[DEVICE_ID] = it }
        customDeviceManufacturer?.let { data[CUSTOM_DEVICE_MANUFACTURER] = it }
        customDeviceName?.let { data[CUSTOM_DEVICE_NAME] = it }
        deviceCapability?.let { data[DEVICE_CAPABILITY] = it }
    }
}
