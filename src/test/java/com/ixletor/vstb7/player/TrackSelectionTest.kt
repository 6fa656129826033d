/*
 * Drives track selection on DASH content built in memory: choosing audio and subtitle languages,
 * styling captions, switching text off, and capping video bitrate from a reported frame-processing
 * offset. Only the manifests and VTT files are served, and every other path gets a 404. Results
 * are read from the underlying ExoPlayer's track selection parameters and, for the SubtitleView,
 * from its private fields through reflection. Most checks poll with runMainLooperUntil because
 * selections apply asynchronously.
 */
package com.ixletor.vstb7.player

import androidx.media3.common.text.Cue
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.internal.CorePlayer
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionStyle
import com.ixletor.vstb7.player.text.EdgeType
import com.ixletor.vstb7.respond
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.graphics.Color
import android.graphics.Typeface

@RunWith(RobolectricTestRunner::class)
class TrackSelectionTest {

    /**
     * Reads a private SubtitleView field by name through reflection. The test uses it to see the
     * cues and the style that the view last received.
     */
    private fun SubtitleView.field(name: String): Any? =
        SubtitleView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    fun selectsAudioAndCaptionLanguagesAndStylesTheCaptions() {
        val files = TestMedia.dashWithLanguages()
        // Files are looked up by exact path, so the audio segments the manifest names (a_en.mp4,
        // a_es.mp4) get a 404.
        LocalHttpServer { exchange ->
            files[exchange.requestURI.path]?.let { exchange.respond(200, it, "application/octet-stream") }
                ?: exchange.respond(404, "")
        }.use { server ->
            val player = PlayerBuilder().mediaURL(server.url("/stream.mpd")).mediaType(MediaType.DASH)
                .build(RuntimeEnvironment.getApplication())
            player.load()
            // The wait also requires subtitle languages to be listed, not only the LOADED state.
            assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.LOADED && player.availableSubtitleLanguages.isNotEmpty() })
            // Audio languages come back as objects, so their codes are mapped out and sorted, and
            // no order is relied on.
            assertEquals(listOf("en", "es"), player.availableAudioLanguages.map { it.languageCode }.sorted())
            assertEquals(listOf("en", "fr"), player.availableSubtitleLanguages.sorted())

            player.setPreferredAudioLanguage(AudioLanguageInfo("es"))
            player.setPreferredSubtitleLanguage("fr")
            val exoPlayer = player.rawPlayer as androidx.media3.exoplayer.ExoPlayer
            // The audio preference must already show in ExoPlayer's parameters without polling.
            // The text track change below, by contrast, is awaited.
            assertEquals(listOf("es"), exoPlayer.trackSelectionParameters.preferredAudioLanguages)
            assertTrue(runMainLooperUntil { player.activeTrackVariant(TrackVariantInfo.Type.TEXT).languageCode == "fr" })

            val subtitleView = player.subtitleView as SubtitleView
            // "Bonjour" is the only cue in the French VTT, so seeing it shows that the fr text
            // track is being rendered.
            assertTrue(runMainLooperUntil { (subtitleView.field("cues") as List<*>).any { (it as Cue).text.toString() == "Bonjour" } })
            // The style is checked right after this call without polling, so it must reach the
            // view synchronously, with EdgeType.OUTLINE mapped to CaptionStyleCompat's outline
            // edge.
            player.captionSettingsSelector.setStyle(
                CaptionStyle(Color.YELLOW, Color.BLACK, Color.TRANSPARENT, EdgeType.OUTLINE, Color.BLUE, Typeface.DEFAULT))
            val style = subtitleView.field("style") as CaptionStyleCompat
            assertEquals(Color.YELLOW, style.foregroundColor)
            assertEquals(CaptionStyleCompat.EDGE_TYPE_OUTLINE, style.edgeType)

            // Passing NONE as the preferred text variant switches subtitles off, and the active
            // variant must then read back as NONE.
            player.setPreferredTrackVariant(TrackVariantInfo.Type.TEXT, TrackVariantInfo.NONE)
            assertTrue(runMainLooperUntil { player.activeTrackVariant(TrackVariantInfo.Type.TEXT) == TrackVariantInfo.NONE })
        }
    }

    @Test
    fun aLowFrameProcessingOffsetCapsTheVideoBitrateWithNoAuxiliaryListener() {
        // Three 640x360 video representations at 800_000, 1_500_000 and 3_000_000 bit/s, which
        // give the bitrate bounds checked at the end.
        fun video(id: String, bandwidth: Int) = "<Representation id=\"$id\" bandwidth=\"$bandwidth\" width=\"640\" height=\"360\">" +
            "<BaseURL>$id.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation>"
        val mpd = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" " +
            "mediaPresentationDuration=\"PT10S\" minBufferTime=\"PT2S\"><Period id=\"0\">" +
            "<AdaptationSet contentType=\"video\" mimeType=\"video/mp4\" codecs=\"avc1.42c01e\">" +
            video("low", 800_000) + video("mid", 1_500_000) + video("high", 3_000_000) + "</AdaptationSet>" +
            "<AdaptationSet contentType=\"text\" lang=\"en\" mimeType=\"text/vtt\"><Representation id=\"t_en\" bandwidth=\"256\">" +
            "<BaseURL>en.vtt</BaseURL></Representation></AdaptationSet></Period></MPD>"
        LocalHttpServer { exchange ->
            when (exchange.requestURI.path) {
                "/stream.mpd" -> exchange.respond(200, mpd, "application/dash+xml")
                "/en.vtt" -> exchange.respond(200, "WEBVTT\n\n00:00:00.000 --> 00:00:10.000\nHello\n", "text/vtt")
                else -> exchange.respond(404, "")
            }
        }.use { server ->
            val player = PlayerBuilder().mediaURL(server.url("/stream.mpd")).mediaType(MediaType.DASH)
                .playbackProperties(PlaybackProperties.Builder().monitorVFPO(true).build())
                .build(RuntimeEnvironment.getApplication())
            // monitorVFPO(true) is set in the playback properties above, and the offset event sent
            // below depends on it.
            player.load()
            assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.LOADED })
            // The adapter's stream info change, with an average offset below the monitoring range.
            (player as CorePlayer).onAuxiliaryEvent(206, StreamInformation(videoFrameProcessingOffsetAverage = 10_000))
            val exoPlayer = player.rawPlayer as androidx.media3.exoplayer.ExoPlayer
            // The cap is expected to be 1_500_000, the middle representation, with a floor of
            // 800_000, the lowest, so the 3_000_000 representation is excluded. The event is fed
            // straight into onAuxiliaryEvent, with no listener registered for it.
            assertTrue(runMainLooperUntil { exoPlayer.trackSelectionParameters.maxVideoBitrate == 1_500_000 })
            assertEquals(800_000, exoPlayer.trackSelectionParameters.minVideoBitrate)
        }
    }
}
