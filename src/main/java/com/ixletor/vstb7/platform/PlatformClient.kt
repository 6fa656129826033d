package com.ixletor.vstb7.platform

import android.annotation.SuppressLint
import android.media.MediaCodecList
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.performance.DeviceCapability
import com.ixletor.vstb7.performance.DevicePerformanceClassifier
import com.ixletor.vstb7.platform.internal.logger
import com.ixletor.vstb7.platform.util.getDolbySupportedCodecsNames
import com.ixletor.vstb7.security.SecurityPolicy
import com.ixletor.vstb7.security.checkSecurityPolicies
import com.ixletor.vstb7.util.applicationContext
import java.util.UUID
import android.app.Application
import android.content.Context
import android.view.Display
import androidx.annotation.UiThread
import androidx.core.hardware.display.DisplayManagerCompat
import androidx.core.view.DisplayCompat

/**
 * Client interface allowing platforms clients to provide us hardware and os metadata.
 *
 * The [Default] instance will return device metadata available from standard Android APIs (at the
 * time of this writing). While in most situations it will be sufficient, clients are however able
 * to provide their own definitions if needs be.
 */
interface PlatformClient {
    /** Static metadata, computed specifically at startup time */
    companion object {
        /**
         * Companion values are computed once, when the companion is first accessed, and are not
         * refreshed afterwards.
         */
        val deviceType: String = com.ixletor.vstb7.util.deviceType
        val displayResolution: DisplayResolution = computeDeviceMaxSupportedDisplayResolution()
        suspend fun getDeviceCapabilities(): DeviceCapability? = DevicePerformanceClassifier.getDeviceCapabilities()

        private const val MEDIA_DRM_PROPERTY_NAME_SECURITY_LEVEL = "securityLevel"

        private const val MEDIA_DRM_PROPERTY_VALUE_SECURITY_LEVEL_L1 = "L1"

        /**
         * This must stay above widevineDRMSecurityLevel, because companion initialisers run top to
         * bottom and that initialiser reads this UUID. UUID takes signed 64-bit halves, hence the
         * negative literals.
         */
        private val WIDEVINE_UUID = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)

        /* L1 : Hardware based media decoding and crypto operations are supported, indicates that the device can process DRM-protected content
          without the need for software decoding. Most devices with secure hardware are expected to support L1.
          L2 : Secure hardware is present but does not support video processing. Rare in modern devices
          L3 : Used for devices with no hardware security support.
          unknown : No widevine device level*/
        var widevineDRMSecurityLevel: String? = getDeviceSecurityLevelForWidevineDRM()

        const val OS_NAME = "Android"


        /**
         * Obtains supported [MediaCodecList] for the [CodecType] configured.
         * @see CodecType
         */
        fun getSupportedCodecsString(type: CodecType): String {
            // A set removes duplicates, so a subtype reported by several codecs appears only once.
            // Its insertion order keeps each name at its first position.
            val codecNameList = mutableSetOf<String>()
            val mediaCodecList = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
            mediaCodecList.forEach { mediaCodecInfo ->
                mediaCodecInfo.supportedTypes.forEach {
                    if (it.startsWith(type.type)) {
                        // Keeps the text after the first slash, so "video/avc" yields "avc". A
                        // type with no slash gives indexOf -1, so the whole type is kept.
                        val codecName = it.substring(it.indexOf("/") + 1)
                        codecNameList.add(codecName)
                    }
                }
            }

            // Dolby codecs are added to the audio codecs.
            if (type.type == CodecType.AUDIO_CODEC.type) codecNameList.addAll(getDolbySupportedCodecsNames())
            // The result is an empty string when nothing matches, except for audio, which always
            // gains the Dolby names.
            val supportedCodecsCommaSeparated = codecNameList.joinToString(",")
            logger.trace { "Supported Codecs: $supportedCodecsCommaSeparated" }
            return supportedCodecsCommaSeparated

        }


        /**
         * Retrieves the DRM security level for the Widevine DRM and logs diagnostic information.
         *
         * This method checks the DRM security level (`L1` for hardware-backed security) using the Widevine UUID.
         * Additionally, it retrieves and logs the provisioning request, default URL, and system ID for diagnostic purposes.
         *
         * @return A string representing the Widevine DRM security level if available, null otherwise.
         */
        @SuppressLint("RestrictedApi")
        fun getDeviceSecurityLevelForWidevineDRM(): String? {
            var mediaDRM: MediaDrm? = null
            var securityLevel: String? = null

            try {
                // Throws when the scheme is unsupported. The catch below logs the exception, and
                // null is returned.
                mediaDRM = MediaDrm(WIDEVINE_UUID)
                // Retrieve DRM security level
                securityLevel = mediaDRM.getPropertyString(MEDIA_DRM_PROPERTY_NAME_SECURITY_LEVEL)
                //logging information for Testing and Debugging
                logger.trace{
                    val provisionRequestData = mediaDRM.provisionRequest.data
                    val defaultUrl = mediaDRM.provisionRequest.defaultUrl
                    val systemId = mediaDRM.getPropertyString("systemId")
                    "** DRM Info Start **\n" +
                            "\nWidevine Security level : $securityLevel" +
                            " \nProvisioning request: Request data- $provisionRequestData" +
                            " \n Default URL : $defaultUrl" +
                            "\nSystem ID : $systemId" +
                            "\n\n** DRM Info End **"
                }
            } catch (e: Exception) {
                logger.error {"Exception trying to get DRM Info for Widevine: ${e::class.java.name} ${e.message}"}
            } finally {
                // Runs on every path. mediaDRM is null here only when the constructor threw.
                mediaDRM?.release()
            }
            // Assign the security level to the public property if not null
            if (securityLevel != null) {
                // A failed lookup never clears a level stored earlier; only a non-null result
                // overwrites it.
                widevineDRMSecurityLevel = securityLevel
            }
            // Return the security level
            return securityLevel
        }

        /**
         * Provides Self Security Check result information for Default Security policies.
         *
         * @return A pair of `true` and null when the device is secure, otherwise `false` and the failure value.
         */
        fun isSecure(): Pair<Boolean, String?> {
            // A Success always maps to (true, null). For a Failure, its value becomes the second
            // element.
            return when (val result = checkSecurityPolicies(
                applicationContext,
                SecurityPolicy.CHECK_FOR_ALL_ADDITIONAL_SECURITY_CHECKS
            )) {
                is Result.Success -> Pair(true,null)
                is Result.Failure -> Pair(false,result.value)
            }
        }

        /**
         * This method checks whether the device supports the "L1" security level for Widevine DRM
         * by comparing it to the current Widevine DRM security level. It returns `true` if the device
         * supports the "L1" security level, otherwise `false`.
         *
         * @return `true` if the Widevine DRM security level is "L1" (indicating hardware-backed security),
         * `false` otherwise.
         */
        fun isWidevineL1SecurityLevelSupported(): Boolean {
            // Queries MediaDrm on every call instead of reading the stored level. With the
            // constant on the left, a null level gives false.
            return MEDIA_DRM_PROPERTY_VALUE_SECURITY_LEVEL_L1 == getDeviceSecurityLevelForWidevineDRM()
        }
    }

    /** Identifier of the device. */
    @get:SuppressLint("HardwareIds")
    @get:Suppress("HardCodedStringLiteral")
    val id: String

    /** Root SoC vendor */
    val deviceManufacturer: String?

    /** Human readable device model name.  */
    val deviceModelName: String?

    /** Vendor-chosen model number for the device.  */
    val deviceModelNumber: String?

    @Suppress("HardCodedStringLiteral")
    val type: String

    /** Operating System of the platform  */
    @get:Suppress("HardCodedStringLiteral")
    val deviceOs: String?

    /** Version of the operating system  */
    @Suppress("HardCodedStringLiteral")
    val deviceOsVersion: String?

    /**Widevine Device Security Level */
    val deviceWidevineDRMSecurityLevel: String?

    val deviceYear: String?

    /**
     * Device maximum supported resolution
     */
    val deviceDisplayResolution: DisplayResolution?

    /**
     * Default implementation of [PlatformClient]
     *
     * The [Default] instance will return device metadata available, from standard Android APIs (at the
     * time of this writing).
     */
    @Suppress("EXTERNAL_TYPE_EXTENDS_NON_ANNOTATED_CLASS")
    object Default : PlatformClient {

        @get:SuppressLint("HardwareIds")
        override val id: String
            @Suppress("HardCodedStringLiteral") get() {
                return Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
            }

        override val deviceManufacturer: String? get() {
            return Build.MANUFACTURER
        }

        override val deviceModelName: String? get() {
            return Build.MODEL
        }

        override val deviceModelNumber: String? get() {
            return null
        }

        override val type: String get() {
            return PlatformClient.deviceType
        }

        override val deviceOs: String get() {
            return OS_NAME
        }

        @Suppress("HardCodedStringLiteral")
        override val deviceOsVersion: String? get() {
            return Build.VERSION.RELEASE
        }

        override val deviceWidevineDRMSecurityLevel: String? get() {
             // Queries MediaDrm only while no level is stored. Once a level is stored, it is
             // reused without a new query.
             return widevineDRMSecurityLevel?:getDeviceSecurityLevelForWidevineDRM()
        }

        override val deviceYear: String? get() {
            return null
        }

        override val deviceDisplayResolution: DisplayResolution get() {
            // Computed once when the companion initialises, not on each read.
            return PlatformClient.displayResolution
        }
    }
}

private const val BACKSLASH = "/"
private const val COMMA = ","

/**
 * Marker for a size that has not been set.
 */
const val SIZE_UNSET = -1

/**
 * Returns HD when there is no default display, and FHD when the display reports no modes.
 * Otherwise it returns the highest class found among the display's modes.
 */
fun computeDeviceMaxSupportedDisplayResolution(): DisplayResolution {
    val appContext = getApplicationContext()

    val displayManager = DisplayManagerCompat.getInstance(appContext)

    val displays = displayManager.getDisplay(Display.DEFAULT_DISPLAY)

    if(displays != null) {

        val displaySupportedModes: Array<DisplayCompat.ModeCompat> =
            DisplayCompat.getSupportedModes(appContext, displays)

        val displayResolutions =
        displaySupportedModes.mapTo(mutableListOf()) { displayMode ->

            /*
            * Each mode is normalised to landscape, so the longer side is always passed as the width.
            * */
            val displayPixelSize: DisplayPixelSize = if(displayMode.physicalHeight < displayMode.physicalWidth ) {
                //the height is less than the width, so the mode is already landscape
                DisplayPixelSize(displayMode.physicalWidth, displayMode.physicalHeight)
            } else {
                //the width is not less than the height, so swap the sides to get landscape
                DisplayPixelSize(displayMode.physicalHeight, displayMode.physicalWidth)
            }

            // Each mode always maps to exactly one class, so the list has one entry per mode.
            return@mapTo filterSupportedDisplayResolution(displayPixelSize)
        }

        return findMaxSupportedDisplayResolution(displayResolutions)
    }
    return DisplayResolution.HD
}

/**
 * Adjacent ranges share their end points, and both ends are inclusive. Testing from the highest
 * class down means a size on a boundary takes the higher class. A mode of exactly 4K size with no
 * HEVC decoder lands in the QHD range. Sizes below HD or outside every range get FHD, not HD.
 */
fun filterSupportedDisplayResolution(displayDimensions: DisplayPixelSize): DisplayResolution {
    return if (is8KSupported(displayDimensions)) {
        DisplayResolution.EIGHT_K
    } else if (is4KSupported(displayDimensions)) {
        DisplayResolution.FOUR_K
    } else if (isQHDSupported(displayDimensions)) {
        DisplayResolution.QHD
    } else if (is2KSupported(displayDimensions)) {
        DisplayResolution.TWO_K
    } else if (isFHDSupported(displayDimensions)) {
        DisplayResolution.FHD
    } else if (isHDSupported(displayDimensions)) {
        DisplayResolution.HD
    } else { DisplayResolution.FHD }
}

/**
 * Classes are checked from highest to lowest. The FHD fallback is reached only when the list is
 * empty.
 */
private fun findMaxSupportedDisplayResolution(displayResolutions: List<DisplayResolution>): DisplayResolution {

    if (displayResolutions.contains(DisplayResolution.EIGHT_K)) {
        return DisplayResolution.EIGHT_K
    } else if (displayResolutions.contains(DisplayResolution.FOUR_K)) {
        return DisplayResolution.FOUR_K
    } else if (displayResolutions.contains(DisplayResolution.QHD)) {
        return DisplayResolution.QHD
    } else if (displayResolutions.contains(DisplayResolution.TWO_K)) {
        return DisplayResolution.TWO_K
    } else if (displayResolutions.contains(DisplayResolution.FHD)) {
        return DisplayResolution.FHD
    } else if (displayResolutions.contains(DisplayResolution.HD)) {
        return DisplayResolution.HD
    }

    /*
    * If the resolutions contain none of the ones above, FHD is assumed.
    * */

    return DisplayResolution.FHD
}

fun is2KSupported(displayDimensions: DisplayPixelSize): Boolean {
    val resolution1440pDimensions = DisplayResolution.TWO_K.pixels
    val resolution16KDuo4KDimensions = DisplayResolution.QHD.pixels

    return isDisplayDimensionsInRange(displayDimensions, resolution1440pDimensions, resolution16KDuo4KDimensions)
}

fun isFHDSupported(displayDimensions: DisplayPixelSize): Boolean {
    val resolution1080pDimensions = DisplayResolution.FHD.pixels
    val resolution1440PDimensions = DisplayResolution.TWO_K.pixels

    return isDisplayDimensionsInRange(displayDimensions, resolution1080pDimensions, resolution1440PDimensions)
}

fun isHDSupported(displayDimensions: DisplayPixelSize): Boolean {
    val resolution720pDimensions = DisplayResolution.HD.pixels
    val resolution1080pDimensions = DisplayResolution.FHD.pixels

    return isDisplayDimensionsInRange(displayDimensions, resolution720pDimensions, resolution1080pDimensions)
}

fun isQHDSupported(displayDimensions: DisplayPixelSize): Boolean {
    val resolution1440pDimensions = DisplayResolution.QHD.pixels
    val resolution4KDimensions = DisplayResolution.FOUR_K.pixels

    return isDisplayDimensionsInRange(displayDimensions, resolution1440pDimensions, resolution4KDimensions)
}

/**
 * Width and height are checked on their own, and both bounds are inclusive. Sizes must be
 * landscape, with width as the longer side, to match the bounds.
 */
private fun isDisplayDimensionsInRange(
    displayDimensions: DisplayPixelSize,
    lowerRange: DisplayPixelSize,
    upperRange: DisplayPixelSize
): Boolean {
    val supportedWidth = lowerRange.width..upperRange.width
    val supportedHeight = lowerRange.height..upperRange.height

    return supportedWidth.contains(displayDimensions.width) && supportedHeight.contains(displayDimensions.height)
}

fun is4KSupported(displayDimensions: DisplayPixelSize): Boolean {
    val supportedDevicePlatform = isDisplayDimensionsInRange(
        displayDimensions,
        DisplayResolution.FOUR_K.pixels,
        DisplayResolution.EIGHT_K.pixels)

    return supportedDevicePlatform &&
            isHevcCodecSupported()
}

/**
 * 8K has no upper bound, so any larger size also counts as 8K if HEVC decoding is present.
 */
fun is8KSupported(displayDimensions: DisplayPixelSize): Boolean {
    val resolution8KDimensions = DisplayResolution.EIGHT_K.pixels
    return (displayDimensions.width >= resolution8KDimensions.width &&
            displayDimensions.height >= resolution8KDimensions.height) &&
            isHevcCodecSupported()
}

/**
 * Only decoders are counted. A new codec list is built on every call, once for each mode that
 * reaches the 4K or 8K check.
 */
fun isHevcCodecSupported(): Boolean {
    val codecs = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.filterNot { it.isEncoder }
    return codecs.find { it.supportedTypes.contains("video/hevc") } != null
}


/**
 * The reflective lookup throws if the class or method cannot be found, or if no Application exists
 * yet.
 */
@SuppressLint("PrivateApi")
@UiThread
/**
 * Uses the private ActivityThread API to obtain the current Application
 * Context, which Displays and DisplayModes require.
 */
private fun getApplicationContext() : Context {
    val activityThreadClass = Class.forName("android.app.ActivityThread")
    val activityThread = activityThreadClass.getMethod("currentApplication").invoke(null) as Application
    return activityThread.applicationContext
}
