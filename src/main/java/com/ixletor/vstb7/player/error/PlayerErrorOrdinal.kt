/*
 * Source-only marker annotation; it is not retained for runtime reflection.
 */
package com.ixletor.vstb7.player.error

import kotlin.annotation.AnnotationRetention

@Retention(AnnotationRetention.SOURCE)
annotation class PlayerErrorOrdinal
