/*
 * Wraps a Player in a CompositePlayer and builds error objects through ErrorUtils for player
 * failures.
 */
package com.ixletor.vstb7.player

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.error.ExceptionalError
import com.ixletor.vstb7.player.internal.CompositePlayer

fun composablePlayerWith(player: Player): ComposablePlayer {
    return CompositePlayer(player)
}

/**
 * The code is ORed with 0x400000, so errorCode 5 becomes 0x400005, and a code that already carries
 * that bit is unchanged.
 */
fun playbackError(
    errorCode: Int,
    errorMessage: String = "Unknown Error Occurred",
    contextDescription: String? = null,
    internalError: Error? = null
): Error {
    // 0x400000 marks the code as a playback error.
    return ErrorUtils.Error(
        (0x400000 or errorCode),
        errorMessage,
        contextDescription,
        internalError
    )
}

/**
 * Uses the same code tagging, but wraps an exception and returns an ExceptionalError.
 */
fun playbackError(
    errorCode: Int,
    errorMessage: String = "Unknown Error Occurred",
    exception: Exception
): ExceptionalError {
    return ErrorUtils.Error(
        (0x400000 or errorCode),
        errorMessage,
        exception
    )
}
