/*
 * Checks DownloadRequest.Builder's validation and what the built request carries. A missing media
 * URL or licence fails at build() with IllegalStateException, while a malformed language fails as
 * soon as it is added.
 */
package com.ixletor.vstb7.player.offline.model

import com.ixletor.vstb7.player.model.DRMScheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DownloadRequestTest {

    @Test
    fun builderChecksTheUrlLicenceAndLanguagesAndCarriesThePreferences() {
        // No media URL at all.
        assertThrows(IllegalStateException::class.java) { DownloadRequest.Builder().build() }
        // Protected content is the default, and it needs a licence URL.
        assertThrows(IllegalStateException::class.java) { DownloadRequest.Builder().mediaURL(URL).build() }
        // A four-letter code is refused at once, while the two-letter "en" and the three-letter
        // "fra" below are accepted.
        assertThrows(IllegalStateException::class.java) { DownloadRequest.Builder().addPreferredAudioLanguage("engl") }

        val request = DownloadRequest.Builder().mediaURL(URL).drmScheme(DRMScheme.NONE).preferredVideoBitrate(800_000)
            .addPreferredAudioLanguage("en").addPreferredTextLanguage("fra").build()
        // The request id is the media URL itself, and the bitrate and language lists land in
        // downloadStreamPreference.
        assertEquals(URL, request.id)
        assertEquals(800_000, request.downloadStreamPreference.preferredVideoVariant.bitRate)
        assertEquals(listOf("en"), request.downloadStreamPreference.preferredAudioVariants.map { it.languageCode })
        assertEquals(listOf("fra"), request.downloadStreamPreference.preferredTextVariants.map { it.languageCode })
    }

    private companion object {
        const val URL = "http://127.0.0.1/stream/manifest.mpd"
    }
}
