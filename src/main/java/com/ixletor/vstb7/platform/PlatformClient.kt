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
                return Settings.Secure.ANDROID_ID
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
