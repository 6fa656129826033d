package scratch

import android.net.Uri
import android.os.Looper
import android.widget.FrameLayout
import androidx.media3.common.AdViewProvider
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.sun.net.httpserver.HttpServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScratchCsaiTest {
    private fun wav(seconds: Int): ByteArray {
        val rate = 8000; val data = rate * seconds * 2
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(data)
        return b.array()
    }

    @Test
    fun plays() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        val files = mapOf(
            "/content.wav" to wav(20), "/ad.wav" to wav(5),
            "/vmap.xml" to """<vmap:VMAP xmlns:vmap="http://www.iab.net/videosuite/vmap" version="1.0"><vmap:AdBreak timeOffset="start"><vmap:AdSource><vmap:AdTagURI>$base/vast.xml</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak><vmap:AdBreak timeOffset="00:00:10.000"><vmap:AdSource><vmap:VASTAdData><VAST><Ad id="mid1"><InLine><AdTitle>M1</AdTitle><Creatives><Creative><Linear skipoffset="00:00:01"><Duration>00:00:03</Duration><MediaFiles><MediaFile>$base/ad.wav</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad><Ad id="mid2"><InLine><AdTitle>M2</AdTitle><Creatives><Creative><Linear><Duration>00:00:05</Duration><MediaFiles><MediaFile>$base/ad.wav</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST></vmap:VASTAdData></vmap:AdSource></vmap:AdBreak><vmap:AdBreak timeOffset="end"><vmap:AdSource><vmap:AdTagURI>$base/missing.xml</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak></vmap:VMAP>""".toByteArray(), "/vast.xml" to """<VAST version="3.0"><Ad id="pre"><InLine><AdSystem>T</AdSystem><AdTitle>Pre</AdTitle><Creatives><Creative id="c"><Linear><Duration>00:00:05</Duration><MediaFiles><MediaFile type="audio/wav">$base/ad.wav</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>""".toByteArray())
        server.createContext("/") { ex -> val body = files[ex.requestURI.path]; if (body == null) { ex.sendResponseHeaders(404, -1) } else { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body) }; ex.close() }
        server.start()
        val ctx = RuntimeEnvironment.getApplication()
        val events = mutableListOf<String>()
        val loader = ImaAdsLoader.Builder(ctx).setAdEventListener { events.add(it.type.name); println("EVENT ${it.type} ${it.ad}") }.setAdErrorListener { println("ERR ${it.error}") }.build()
        val view = FrameLayout(ctx)
        val factory = DefaultMediaSourceFactory(DefaultDataSource.Factory(ctx)).setLocalAdInsertionComponents({ loader }, AdViewProvider { view })
        val player = ExoPlayer.Builder(ctx).setMediaSourceFactory(factory).build()
        loader.setPlayer(player)
        player.addListener(object : androidx.media3.common.Player.Listener {
            override fun onPositionDiscontinuity(o: androidx.media3.common.Player.PositionInfo, n: androidx.media3.common.Player.PositionInfo, reason: Int) {
                println("DISC reason=$reason old=(${o.adGroupIndex},${o.adIndexInAdGroup},${o.positionMs}) new=(${n.adGroupIndex},${n.adIndexInAdGroup},${n.positionMs})")
            }
            override fun onTimelineChanged(t: androidx.media3.common.Timeline, reason: Int) { println("TIMELINE reason=$reason") }
        })
        player.setMediaItem(MediaItem.Builder().setUri("$base/content.wav").setAdsConfiguration(MediaItem.AdsConfiguration.Builder(Uri.parse("$base/vmap.xml")).build()).build())
        player.prepare(); player.play()
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < 20000 && player.playbackState != ExoPlayer.STATE_ENDED) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
            if ((System.currentTimeMillis() - start) % 1000 < 10) println("state=${player.playbackState} ad=${player.isPlayingAd} pos=${player.currentPosition} err=${player.playerError}")
        }
        println("END state=${player.playbackState} pos=${player.currentPosition} events=$events err=${player.playerError}")
        server.stop(0)
    }
}
