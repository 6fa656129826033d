/*
 * Maps the adapter's numbered auxiliary events onto player and auxiliary listener callbacks,
 * casting the untyped param to each event's payload type. CorePlayer.onAuxiliaryEvent launches
 * this on the main scope, so the callbacks run on the main thread. Events 202 and 212 only log.
 */
package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.player.MediaPlaylistItemTransitionInfo
import com.ixletor.vstb7.player.info.playback.MetadataInformation
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.model.VideoSize

internal fun CorePlayer.dispatchAuxiliaryEvent(event: Int, param: Any?) {
    when (event) {
        201 -> { // track availability changed
            forEachPlayerListener {
                it.onTrackAvailabilityChanged()
            }
        }

        202 -> { // first frame rendered
            playerLogger.trace { "Rendering first frame" }
        }

        203 -> { // video size changed
            forEachPlayerListener {
                // A missing or mistyped param is replaced by a default VideoSize rather than
                // skipped.
                it.onVideoSizeChanged(param as? VideoSize ?: VideoSize())
            }
        }

        // The param only selects the track type. Each listener is given the adapter's current
        // active variant for that type, queried separately for every listener.
        204 -> { // active track variant changed
            forEachPlayerListener {
                val trackVariant = param as TrackVariantInfo
                when (trackVariant.type) {
                    TrackVariantInfo.Type.VIDEO -> {
                        it.onActiveTrackVariantChanged(playerAdapter.activeTrackVariant(TrackVariantInfo.Type.VIDEO))
                    }

                    TrackVariantInfo.Type.AUDIO -> {
                        it.onActiveTrackVariantChanged(playerAdapter.activeTrackVariant(TrackVariantInfo.Type.AUDIO))
                    }

                    TrackVariantInfo.Type.TEXT -> {
                        it.onActiveTrackVariantChanged(playerAdapter.activeTrackVariant(TrackVariantInfo.Type.TEXT))
                    }

                    TrackVariantInfo.Type.UNKNOWN -> {
                        playerLogger.error { "Active track of unknown type just got selected: $param" }
                    }
                }
            }
        }

        205 -> { // network info changed
            forEachAuxiliaryListener {
                it.onNetworkInfoChanged(param as? NetworkInformation ?: NetworkInformation())
            }
        }

        206 -> { // stream info changed
            // Listeners get the session-stats view when stats exist, while the VFPO monitor is
            // given the raw stream info.
            val streamInfo = param as? StreamInformation ?: StreamInformation()
            forEachAuxiliaryListener {
                it.onStreamInfoChanged(playbackSessionStats?.getUpdatedStreamInfo(streamInfo) ?: streamInfo)
            }
            videoFrameProcessingOffsetMonitor?.adaptMaxBitRateOnLowVideoFrameProcessingOffset(streamInfo)
        }

        207 -> { // metadata info changed
            forEachAuxiliaryListener {
                // Hard cast: a param that is not MetadataInformation throws ClassCastException,
                // and the casts for events 208 and 213 behave the same way.
                it.onMetadataInfoChanged(param as MetadataInformation)
            }
        }

        208 -> { // audio volume changed
            forEachPlayerListener { it.onAudioVolumeChanged(param as Float) }
        }

        209 -> { // cue points available
            // A null param is ignored, and an empty list is dropped by the cuePoints setter.
            param?.let {
                @Suppress("UNCHECKED_CAST")
                cuePoints = it as List<Long>
            }
        }

        210 -> { // playback rate changed
            forEachPlayerListener {
                val paramPair = (param as Pair<*, *>)
                // Both pair elements may be any Number. For example, Pair(1, 1.5) yields 1.0f and
                // 1.5f.
                it.onRateChanged((paramPair.first as Number).toFloat(), (paramPair.second as Number).toFloat())
            }
        }

        211 -> { // media playlist item transition
            // A param of any other type is skipped for every listener.
            forEachPlayerListener {
                (param as? MediaPlaylistItemTransitionInfo)?.let(it::onMediaPlaylistItemTransition)
            }
        }

        212 -> { // player queue changed
            playerLogger.trace { "Player queue has changed" }
        }

        213 -> { // device audio volume changed
            forEachPlayerListener { it.onDeviceAudioVolumeChanged(param as Int) }
        }
    }
}
