package com.ixletor.vstb7.player

import androidx.media3.common.text.Cue
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.player.model.MediaType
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

    private fun SubtitleView.field(name: String): Any? =
        SubtitleView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    fun selectsAudioAndCaptionLanguagesAndStylesTheCaptions() {
        val files = TestMedia.dashWithLanguages()
        LocalHttpServer { exchange ->
            files[exchange.requestURI.path]?.let { exchange.respond(200, it, "application/octet-stream") }
                ?: exchange.respond(404, "")
        }.use { server ->
            val player = PlayerBuilder().mediaURL(server.url("/stream.mpd")).mediaType(MediaType.DASH)
                .build(RuntimeEnvironment.getApplication())
            player.load()
            assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.LOADED && player.availableSubtitleLanguages.isNotEmpty() })
            assertEquals(listOf("en", "es"), player.availableAudioLanguages.map { it.languageCode }.sorted())
            assertEquals(listOf("en", "fr"), player.availableSubtitleLanguages.sorted())

            player.setPreferredAudioLanguage(AudioLanguageInfo("es"))
            player.setPreferredSubtitleLanguage("fr")
            val exoPlayer = player.rawPlayer as androidx.media3.exoplayer.ExoPlayer
            assertEquals(listOf("es"), exoPlayer.trackSelectionParameters.preferredAudioLanguages)
            assertTrue(runMainLooperUntil { player.activeTrackVariant(TrackVariantInfo.Type.TEXT).languageCode == "fr" })

            val subtitleView = player.subtitleView as SubtitleView
            assertTrue(runMainLooperUntil { (subtitleView.field("cues") as List<*>).any { (it as Cue).text.toString() == "Bonjour" } })
            player.captionSettingsSelector.setStyle(
                CaptionStyle(Color.YELLOW, Color.BLACK, Color.TRANSPARENT, EdgeType.OUTLINE, Color.BLUE, Typeface.DEFAULT))
            val style = subtitleView.field("style") as CaptionStyleCompat
            assertEquals(Color.YELLOW, style.foregroundColor)
            assertEquals(CaptionStyleCompat.EDGE_TYPE_OUTLINE, style.edgeType)

            player.setPreferredTrackVariant(TrackVariantInfo.Type.TEXT, TrackVariantInfo.NONE)
            assertTrue(runMainLooperUntil { player.activeTrackVariant(TrackVariantInfo.Type.TEXT) == TrackVariantInfo.NONE })
        }
    }
}
