/*
 * Describes the running Android device as a PlatformClient; callers give only id, and the other
 * fields default to Build values, deviceType and the computed maximum display resolution.
 */
package com.ixletor.vstb7.platform

import android.os.Build
import com.ixletor.vstb7.util.deviceType

internal data class DefaultDeviceInfoPlatformClient (
    override val id: String,
    override val type: String = deviceType,
    override val deviceManufacturer: String? = Build.MANUFACTURER,
    override val deviceModelName: String? = Build.MODEL,
    override val deviceModelNumber: String? = null,
    override val deviceYear: String? = null,
    override val deviceOs: String? = "Android",
    override val deviceOsVersion: String? =  Build.VERSION.RELEASE,
    override val deviceDisplayResolution: DisplayResolution = computeDeviceMaxSupportedDisplayResolution(),
) : PlatformClient {
    /**
     * Evaluated on every read and declared outside the constructor, so it is left out of equals,
     * hashCode and copy.
     */
    override val deviceWidevineDRMSecurityLevel: String?
        get() = PlatformClient.widevineDRMSecurityLevel ?: PlatformClient.getDeviceSecurityLevelForWidevineDRM()
}
