/*
 * Exercises DevicePerformanceClassifier two ways: the live classification of the Robolectric
 * device, and the range checks on hand-built DeviceSpecification values. Each case copies the
 * high-end specification and changes one or two fields, so a result can be pinned on those fields.
 */
package com.ixletor.vstb7.performance

import com.ixletor.vstb7.performance.DevicePerformanceClassifier.DeviceSpecification
import com.ixletor.vstb7.platform.DisplayPixelSize
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DevicePerformanceClassifierTest {

    /**
     * Passes neither range check, so any copy below that falls in a class does so because of the
     * fields it changes.
     */
    private val highEnd = DeviceSpecification(
        sdkVersion = 35, totalRam = 8_192, cpuCores = 8, cpuMaxFrequency = 2_800, memoryClass = 256,
        maxAvcDecoder = 4, maxHevcDecoder = 4, isHighEndGpu = true,
        avcResolution = DisplayPixelSize(3840, 2160), hevcResolution = DisplayPixelSize(3840, 2160)
    )

    @Test
    fun aDeviceWithoutSecureDecodersIsLowEnd() {
        // Robolectric's codec list holds no secure decoder.
        assertEquals(DeviceCapability.LOW_END, runBlocking { DevicePerformanceClassifier.getDeviceCapabilities() })
        // Read after the suspend call, the property reports the same class that call returned.
        assertEquals(DeviceCapability.LOW_END, DevicePerformanceClassifier.deviceCapability)
    }

    @Test
    fun eachSpecificationFallsInItsClass() {
        with(DevicePerformanceClassifier) {
            assertFalse(isLowRangeDevice(highEnd))
            assertFalse(isMidRangeDevice(highEnd))
            // Two secure decoders of each kind make a mid-range device, fewer a low-end one.
            assertTrue(isMidRangeDevice(highEnd.copy(maxAvcDecoder = 2, maxHevcDecoder = 2)))
            assertFalse(isLowRangeDevice(highEnd.copy(maxAvcDecoder = 2, maxHevcDecoder = 2)))
            assertTrue(isLowRangeDevice(highEnd.copy(maxHevcDecoder = 1)))
            // An unknown CPU frequency does not count against a four-core device.
            assertFalse(isLowRangeDevice(highEnd.copy(cpuCores = 4, cpuMaxFrequency = -1)))
            assertTrue(isLowRangeDevice(highEnd.copy(cpuCores = 4, cpuMaxFrequency = 1_200)))
            // Low RAM alone turns the otherwise high-end device low-end.
            assertTrue(isLowRangeDevice(highEnd.copy(totalRam = 1_024)))
        }
    }
}
