/*
 * Writes a trace log saying that image output rendering is off.
 */
package com.ixletor.vstb7.player.internal.exo

internal fun ExoPlayerAdapter.logImageOutputDisabled() {
    adapterLogger.trace { "Image output rendering is disabled" }
}
