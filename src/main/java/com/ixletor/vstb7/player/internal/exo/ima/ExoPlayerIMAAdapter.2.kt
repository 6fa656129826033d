package com.ixletor.vstb7.player.internal.exo.ima

/**
 * ISO 639-2 code for an undetermined language.
 */
private const val UNDETERMINED_LANGUAGE = "und"
