/*
 * Lists the Dolby codec names that the current audio outputs can decode, by asking the system
 * AudioManager for every output device and turning each AC-3 family encoding it reports into a
 * codec string.
 */
package com.ixletor.vstb7.platform.util

import android.content.Context.AUDIO_SERVICE
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioManager.GET_DEVICES_OUTPUTS
import android.os.Build
import androidx.annotation.RequiresApi
import com.ixletor.vstb7.http.defaultLogger
import com.ixletor.vstb7.util.applicationContext

private const val CODEC_DOLBY_ATMOS = "eac3-joc"
private const val CODEC_DOLBY_DIGITAL_PLUS = "eac3"
private const val CODEC_DOLBY_DIGITAL = "ac3"

@RequiresApi(Build.VERSION_CODES.M)
internal fun getDolbySupportedCodecsNames(): List<String> =
    with(applicationContext.getSystemService(AUDIO_SERVICE) as AudioManager) {
        val audioDevices = mutableListOf<String>()
        // Names are added once per device that reports them, so duplicates can occur; for example,
        // two outputs that both report AC-3 give ["ac3", "ac3"].
        getDevices(GET_DEVICES_OUTPUTS).also { audioDevices.clear() }.forEach { audioDeviceInfo ->
            audioDeviceInfo.encodings.forEach {
                defaultLogger.trace { "Device: ${audioDeviceInfo.productName} encoding: $it device type: ${audioDeviceInfo.type}" }
                // Any other encoding is only logged and adds nothing.
                when (it) {
                    AudioFormat.ENCODING_AC3 -> audioDevices.add(CODEC_DOLBY_DIGITAL)
                    AudioFormat.ENCODING_E_AC3 -> audioDevices.add(CODEC_DOLBY_DIGITAL_PLUS)
                    AudioFormat.ENCODING_E_AC3_JOC -> audioDevices.add(CODEC_DOLBY_ATMOS)
                }
            }
        }
        audioDevices
    }
