package scratch

import android.os.Looper
import android.widget.FrameLayout
import androidx.media3.common.AdViewProvider
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionMediaSource
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionUriBuilder
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.sun.net.httpserver.HttpServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScratchSsaiTest {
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
            "/stream.wav" to wav(20),
            "/ondemand/hls/content/cms1/vid/v1/streams" to """{"stream_id":"s1","stream_manifest":"$base/stream.wav","ad_breaks":[{"start":0,"ads":[{"ad_id":"pre","duration":4}]},{"start":10,"ads":[{"ad_id":"mid","duration":3}]}]}""".toByteArray())
        server.createContext("/") { ex -> println("REQ ${ex.requestURI}"); val body = files[ex.requestURI.path]; if (body == null) { ex.sendResponseHeaders(404, -1) } else { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body) }; ex.close() }
        server.start()
        System.setProperty("ima.dai.url", base)
        val ctx = RuntimeEnvironment.getApplication()
        val events = mutableListOf<String>()
        val view = FrameLayout(ctx)
        val loader = ImaServerSideAdInsertionMediaSource.AdsLoader.Builder(ctx, AdViewProvider { view }).setAdEventListener { events.add(it.type.name); println("EVENT ${it.type} ${it.ad}") }.setAdErrorListener { println("ERR ${it.error}") }.build()
        val factory = DefaultMediaSourceFactory(DefaultDataSource.Factory(ctx))
        factory.setServerSideAdInsertionMediaSourceFactory(ImaServerSideAdInsertionMediaSource.Factory(loader, factory))
        val player = ExoPlayer.Builder(ctx).setMediaSourceFactory(factory).build()
        loader.setPlayer(player)
        val uri = ImaServerSideAdInsertionUriBuilder().setContentSourceId("cms1").setVideoId("v1").setFormat(C.CONTENT_TYPE_HLS).build()
        println("URI $uri")
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare(); player.play()
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < 20000 && player.playbackState != ExoPlayer.STATE_ENDED && player.playerError == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        println("END state=${player.playbackState} pos=${player.currentPosition} events=$events err=${player.playerError}")
        server.stop(0)
    }
}
