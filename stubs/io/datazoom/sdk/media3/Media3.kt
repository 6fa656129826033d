// Stand-in for the Datazoom SDK's Media3 module (not served): a context that watches one ExoPlayer.
package io.datazoom.sdk.media3

import androidx.media3.exoplayer.ExoPlayer
import io.datazoom.sdk.Datazoom
import io.datazoom.sdk.DzAdapter

fun Datazoom.createContext(player: ExoPlayer): DzAdapter = DzAdapter(player).also { addContext(it) }
