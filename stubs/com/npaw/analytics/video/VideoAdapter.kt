// Stand-in for the NPAW video adapter (not served): one video session; keeps its options, its
// player and ad adapters and every event they fire, in order, and logs each.
package com.npaw.analytics.video

import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.core.options.AnalyticsOptions
import com.npaw.core.util.extensions.Log
import com.npaw.media3.exoplayer.Media3ExoPlayerAdapter

class VideoAdapter private constructor(val identifier: String?, val options: AnalyticsOptions) {
    val events = mutableListOf<Pair<String, Map<String, String?>?>>()
    var isDestroyed = false
        private set

    var playerAdapter: Media3ExoPlayerAdapter? = null
        set(value) {
            field = value
            value?.videoAdapter = this
        }

    var adAdapter: AdAdapter<*>? = null
        set(value) {
            field = value
            value?.videoAdapter = this
        }

    fun fireEvent(name: String, params: Map<String, String?>? = null) {
        events.add(name to params)
        Log.log(Log.Level.DEBUG, "video ${identifier ?: ""} event $name $params")
    }

    fun destroy() {
        playerAdapter?.videoAdapter = null
        adAdapter?.videoAdapter = null
        isDestroyed = true
    }

    class Builder(private val options: AnalyticsOptions, private val onBuild: (VideoAdapter) -> Unit) {
        var identifier: String? = null

        fun build() = VideoAdapter(identifier, options).also(onBuild)
    }
}
