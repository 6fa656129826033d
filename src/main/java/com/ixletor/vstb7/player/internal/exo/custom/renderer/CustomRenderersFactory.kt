package com.ixletor.vstb7.player.internal.exo.custom.renderer

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory

/**
 * Renderers factory used when the application supplies its own rendering view or surface; the
 * adapter configures it like the default one (extension mode, decoder fallback, codec queueing).
 */
@UnstableApi
internal class CustomRenderersFactory(context: Context) : DefaultRenderersFactory(context)
