/*
 * Sorts the device into a LOW_END, MID_RANGE or HIGH_END tier. It reads CPU core count, average
 * maximum core frequency from sysfs, total RAM, the app memory class, OpenGL ES level, and the
 * count and maximum size of secure AVC and HEVC decoders. getDeviceCapabilities gathers these on
 * the IO dispatcher into a DeviceSpecification, tests the low-range rules before the mid-range
 * rules, and caches the tier in deviceCapability under a mutex so the work runs only once. The
 * callback overload runs that suspend function in classifierScope and delivers the tier on the
 * main thread.
 */
package com.ixletor.vstb7.performance

import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import com.ixletor.vstb7.internal.FoundationInternals
import com.ixletor.vstb7.platform.DisplayPixelSize
import com.ixletor.vstb7.util.getApplicationContext
import java.io.RandomAccessFile
import java.util.Locale
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object DevicePerformanceClassifier {

    interface DeviceCapabilityCallback {
        fun onCapabilitiesDetermined(capability: DeviceCapability)
    }

    private const val THOUSAND = 1000
    private const val CPU_CORES_8 = 8
    private const val CPU_CORES_4 = 4
    private const val CPU_CORES_2 = 2
    private const val CPU_FREQUENCY_1600 = 1600
    private const val CPU_FREQUENCY_1300 = 1300
    private const val CPU_FREQUENCY_1250 = 1250
    /**
     * totalRAM is in MiB, so this threshold means 2 GiB of physical memory.
     */
    private const val RAM_IN_GB = 2048
    private const val CPU_FREQUENCY_2055 = 2055
    private const val ONE_GB = 1024
    /**
     * reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower 16,
     * so 0x30000 is ES 3.0.
     */
    private const val ES_VERSION = 0x30000
    private const val MID_RANGE_MAX_HEVC_DECODERS = 2
    private const val MID_RANGE_MAX_AVC_DECODERS = 2
    private const val MEMORY_CLASS_160 = 160
    private const val MEMORY_CLASS_128 = 128
    private const val MEMORY_CLASS_100 = 100
    /**
     * Matches the -1 that getMaxCPUFrequency returns when no core's frequency could be read; some
     * rules use it to skip the frequency test.
     */
    private const val DEFAULT_NEGATIVE_VAL = -1
    private const val DEFAULT_INT_VAL = 0

    /**
     * Volatile so the lock-free fast path in getDeviceCapabilities sees a tier written by another
     * thread.
     */
    @Volatile
    var deviceCapability: DeviceCapability? = null

    private val mutex = Mutex()

    /**
     * SupervisorJob keeps one failed classification from cancelling the scope for later callers.
     */
    val classifierScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun getCPUCores(): Int =
        Runtime.getRuntime().availableProcessors()

    @JvmStatic
    fun getDeviceCapabilities(callback: DeviceCapabilityCallback) {
        // Launch the suspend function in the classifier scope
        classifierScope.launch {
            val capabilities = getDeviceCapabilities()
            // Switch to the main thread to deliver the result
            withContext(Dispatchers.Main) {
                // Needs a main dispatcher, so this overload must run where Dispatchers.Main is
                // available.
                callback.onCapabilitiesDetermined(capabilities)
            }
        }
    }

    internal fun canHandleOpenGLVersion3OrHigher(): Boolean {
        val activityManager =
            getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val configurationInfo = activityManager.deviceConfigurationInfo
        val glEsVersion = configurationInfo.glEsVersion
        FoundationInternals.logger.trace { "OpenGL ES Version: $glEsVersion" }
        val supportsES3 = configurationInfo.reqGlEsVersion >= ES_VERSION
        FoundationInternals.logger.trace { "Supports OpenGL ES 3.0 or higher: $supportsES3" }
        return supportsES3
    }

    val memoryClass: Int
        get() {
            val activityManager =
                getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            return activityManager.memoryClass
        }

    val totalRAM: Long
        get() {
            val activityManager =
                getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // Converts bytes to MiB, e.g. 3,221,225,472 bytes gives 3072.
            return memoryInfo.totalMem / (1024 * 1024)
        }

    /**
     * Reads each core's cpuinfo_max_freq in kHz, turns it into MHz by integer division, averages
     * over the cores that could be read and rounds up. For example, cores at 1,800,000 and
     * 2,401,000 kHz give 1800 and 2401, an average of 2100.5 and a result of 2101.
     */
    fun getMaxCPUFrequency(cpuCount: Int): Int {
        var result = 0.0f
        var numberGoodCpus = 0
        for (i in 0 until cpuCount) {
            try {
                val filePath = String.format(
                    Locale.ENGLISH,
                    "/sys/devices/system/cpu/cpu%d/cpufreq/cpuinfo_max_freq",
                    i
                )
                val cpuInfoMaxFreq = RandomAccessFile(filePath, "r")
                // An empty file yields null and the core is skipped; non-numeric text throws and
                // is swallowed by the catch below.
                val maxFreq = cpuInfoMaxFreq.readLine()?.run { toInt() / THOUSAND }
                maxFreq?.let {
                    result += maxFreq
                    numberGoodCpus++
                }
                cpuInfoMaxFreq.close()
            } catch (ignored: Throwable) {
            }
        }
        // Returns -1 when no core could be read, so callers can tell an unknown frequency from a
        // measured one.
        return if (numberGoodCpus == 0)
            -1
        else
            ceil((result / numberGoodCpus)).toInt()
    }

    /**
     * Snapshot of the measured values that isLowRangeDevice and isMidRangeDevice judge. Frequency
     * is in MHz and RAM in MiB.
     */
    data class DeviceSpecification(
        val sdkVersion: Int,
        val totalRam: Long,
        val cpuCores: Int,
        val cpuMaxFrequency: Int,
        val memoryClass: Int,
        val maxAvcDecoder: Int,
        val maxHevcDecoder: Int,
        val isHighEndGpu: Boolean,
        val avcResolution: DisplayPixelSize,
        val hevcResolution: DisplayPixelSize
    )

    val avcDecoderInfo: DecoderInfo
        get() = getDecoderInfo(MediaFormat.MIMETYPE_VIDEO_AVC)

    val hevcDecoderInfo: DecoderInfo
        get() = getDecoderInfo(MediaFormat.MIMETYPE_VIDEO_HEVC)

    /**
     * Filled on the first getDecoderInfo call and reused afterwards, so the codec list is scanned
     * once per process.
     */
    private var secureDecoderInfoMap: Map<String, DecoderInfo>? = null

    private fun getDecoderInfo(mimeType: String): DecoderInfo {
        if (secureDecoderInfoMap == null)
            secureDecoderInfoMap = getMaxSupportedSecureDecoderInstances()
        // With no secure decoder for the type, the count is 0, which alone makes isLowRangeDevice
        // true because 0 < 2.
        return secureDecoderInfoMap?.get(mimeType)
            ?: DecoderInfo("", DEFAULT_INT_VAL, DisplayPixelSize())
    }

    /**
     * Keeps one entry per MIME type. When several secure decoders handle the same type, the later
     * one in codec-list order overwrites the earlier, rather than the one with most instances.
     */
    fun getMaxSupportedSecureDecoderInstances(): Map<String, DecoderInfo> {
        val supportedSecureDecoderInstances = mutableMapOf<String, DecoderInfo>()
        val mMediaCodecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        for (codecInfo in mMediaCodecList.codecInfos) {
            if (codecInfo.isEncoder)
                continue
            for (type in codecInfo.supportedTypes) {
                if (type == MediaFormat.MIMETYPE_VIDEO_AVC || type == MediaFormat.MIMETYPE_VIDEO_HEVC) {
                    getSecureDecoderInfo(type, codecInfo)?.let { decoderInfo ->
                        supportedSecureDecoderInstances[type] = decoderInfo
                    }
                }
            }
        }
        return supportedSecureDecoderInstances
    }

    private fun getDisplayPixelSize(codecCapabilities: MediaCodecInfo.VideoCapabilities): DisplayPixelSize {
        // Upper bounds of the decoder's supported width and height ranges, not a size the decoder
        // is sure to reach for every aspect ratio.
        val maxWidth = codecCapabilities.supportedWidths.upper
        val maxHeight = codecCapabilities.supportedHeights.upper
        return DisplayPixelSize(maxWidth, maxHeight)
    }

    private fun getSecureDecoderInfo(
        mimeType: String,
        codecInfo: MediaCodecInfo
    ): DecoderInfo? {
        val codecCapabilities = codecInfo.getCapabilitiesForType(mimeType)
        // Only decoders that advertise secure playback count; the result is also null when the
        // type has no video capabilities.
        return if (codecCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)) {
            val maxInstances = codecCapabilities.maxSupportedInstances
            codecCapabilities.videoCapabilities?.let {
                val displayPixelSize = getDisplayPixelSize(it)
                DecoderInfo(codecInfo.name, maxInstances, displayPixelSize)
            }
        } else
            null
    }

    suspend fun getDeviceCapabilities(): DeviceCapability {
        deviceCapability?.let {
            return it
        }
        return mutex.withLock {
            // Checked again after taking the lock, because another coroutine may have stored the
            // tier while this one waited.
            deviceCapability?.let { return it }
            // Runs on IO because it reads sysfs files and queries the codec list.
            val capability = withContext(Dispatchers.IO) {
                val totalRam = totalRAM
                val cpuCores = getCPUCores()
                val avcDecoderInfo = avcDecoderInfo
                val hevcDecoderInfo = hevcDecoderInfo
                val deviceSpecification = DeviceSpecification(
                    sdkVersion = Build.VERSION.SDK_INT,
                    totalRam = totalRam,
                    cpuCores = cpuCores,
                    cpuMaxFrequency = getMaxCPUFrequency(cpuCores),
                    memoryClass = memoryClass,
                    maxAvcDecoder = avcDecoderInfo.count,
                    maxHevcDecoder = hevcDecoderInfo.count,
                    isHighEndGpu = canHandleOpenGLVersion3OrHigher(),
                    avcResolution = avcDecoderInfo.displayDimensions,
                    hevcResolution = hevcDecoderInfo.displayDimensions
                )

                // Low-range rules are tested first, so a device that matches both rule sets is
                // LOW_END.
                if (isLowRangeDevice(deviceSpecification)) {
                    DeviceCapability.LOW_END
                } else if (isMidRangeDevice(deviceSpecification)) {
                    DeviceCapability.MID_RANGE
                } else {
                    DeviceCapability.HIGH_END
                }
            }
            deviceCapability = capability
            capability
        }
    }

    /**
     * True if any rule matches. Some rules do not exclude an unknown frequency of -1, which passes
     * the <= 1600 and <= 1300 tests. So a 4-core device with memory class 128 on an SDK at or
     * below N counts as low end even when no frequency was read.
     */
    internal fun isLowRangeDevice(deviceSpecification: DeviceSpecification): Boolean {
        return (deviceSpecification.cpuCores <= CPU_CORES_2
                || deviceSpecification.memoryClass <= MEMORY_CLASS_100
                || (deviceSpecification.cpuCores <= CPU_CORES_4
                && deviceSpecification.cpuMaxFrequency != DEFAULT_NEGATIVE_VAL
                && deviceSpecification.cpuMaxFrequency <= CPU_FREQUENCY_1250)
                || (deviceSpecification.cpuCores <= CPU_CORES_4
                && deviceSpecification.cpuMaxFrequency <= CPU_FREQUENCY_1600
                && deviceSpecification.memoryClass <= MEMORY_CLASS_128
                && deviceSpecification.sdkVersion <= Build.VERSION_CODES.LOLLIPOP
                )
                || (deviceSpecification.cpuCores <= CPU_CORES_4
                && deviceSpecification.cpuMaxFrequency <= CPU_FREQUENCY_1300
                && deviceSpecification.memoryClass <= MEMORY_CLASS_128
                && deviceSpecification.sdkVersion <= Build.VERSION_CODES.N
                )
                || (deviceSpecification.totalRam != DEFAULT_NEGATIVE_VAL.toLong() && deviceSpecification.totalRam < RAM_IN_GB)
                || deviceSpecification.maxAvcDecoder < MID_RANGE_MAX_AVC_DECODERS
                || deviceSpecification.maxHevcDecoder < MID_RANGE_MAX_HEVC_DECODERS
                )
    }

    /**
     * Reached only for devices that are not low end, and true if any rule matches. For example, 8
     * cores, memory class 256, 2400 MHz, and 3 secure AVC and 3 secure HEVC instances match none,
     * giving HIGH_END. After the low-range check, decoder counts must be at least 3 to escape
     * MID_RANGE.
     */
    internal fun isMidRangeDevice(deviceSpecification: DeviceSpecification): Boolean {
        return (deviceSpecification.cpuCores < CPU_CORES_8
                || deviceSpecification.memoryClass <= MEMORY_CLASS_160
                || (deviceSpecification.cpuMaxFrequency != DEFAULT_NEGATIVE_VAL
                && deviceSpecification.cpuMaxFrequency <= CPU_FREQUENCY_2055)
                || (deviceSpecification.cpuMaxFrequency == DEFAULT_NEGATIVE_VAL
                && deviceSpecification.cpuCores == CPU_CORES_8
                && deviceSpecification.sdkVersion > Build.VERSION_CODES.N)
                || deviceSpecification.maxHevcDecoder == MID_RANGE_MAX_HEVC_DECODERS // This will be 2
                || deviceSpecification.maxAvcDecoder == MID_RANGE_MAX_AVC_DECODERS)  // This will be 2
    }
}
