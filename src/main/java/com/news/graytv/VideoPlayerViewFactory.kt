/*
 * Creates the native VideoPlayerPlatformView that Flutter embeds, decoding creation arguments with
 * the standard message codec.
 */
package com.news.graytv

import android.content.Context
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

@Instrumented
class VideoPlayerViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        val creationParams = args as? Map<*, *>
        // Uses the creation map's playerId when it is a String; otherwise it derives one from the
        // view id, so viewId 4 gives "player_4".
        val playerId = creationParams?.get("playerId") as? String ?: "player_$viewId"

        LogInstrumentation.d("VideoPlayerViewFactory", "Creating platform view for playerId: $playerId")

        return VideoPlayerPlatformView(context!!, playerId)
    }
}
