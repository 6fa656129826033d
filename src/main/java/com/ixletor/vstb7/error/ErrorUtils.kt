@file:JvmName("ErrorUtilsKt")

package com.ixletor.vstb7.error

import com.ixletor.vstb7.util.hexString

/**
 * Error.create repeats this same literal as its default, so change both together.
 */
internal const val UNKNOWN_ERROR = "Unknown Error Occurred"

/**
 *  Creates an [Error] with passed values
 *
 *  @param [errorCode] The *errorCode* for this Error.
 *  @param [errorMessage] The *errorMessage* for this Error.
 *  @param [contextDescription] Context related to this Error
 *  @param [internalError] Internal Error
 *  @return [Error] The created error.
 */
fun Error(errorCode: Int, errorMessage: String = UNKNOWN_ERROR, contextDescription: String? = null, internalError: Error? = null): Error =
    ErrorImpl(errorCode, errorMessage, internalError, contextDescription)

/**
 *  Formats [Error]'s [errorCode][Error.errorCode] to a hex string
 */
fun Error.hexErrorCode(): String = errorCode.hexString()


/**
 *  Creates an [ExceptionalError] with passed values
 *
 *  @param [errorCode] The *errorCode* for this ExceptionalError.
 *  @param [errorMessage] The *errorMessage* for this ExceptionalError.
 *  @param [exception] The *exception* for this ExceptionalError.
 *  @return [ExceptionalError] The created error.
 */
fun Error(errorCode: Int, errorMessage: String = UNKNOWN_ERROR, exception: Exception): ExceptionalError =
    ExceptionalErrorImpl(errorCode, errorMessage, exception)

/**
 * The functions of this file, called as ErrorUtils.Error(...) and ErrorUtils.hexErrorCode(error).
 */
object ErrorUtils {
    @JvmStatic
    fun Error(errorCode: Int, errorMessage: String = UNKNOWN_ERROR, contextDescription: String? = null, internalError: Error? = null): Error =
        com.ixletor.vstb7.error.Error(errorCode, errorMessage, contextDescription, internalError)

    @JvmStatic
    fun Error(errorCode: Int, errorMessage: String = UNKNOWN_ERROR, exception: Exception): ExceptionalError =
        com.ixletor.vstb7.error.Error(errorCode, errorMessage, exception)

    @JvmStatic
    fun hexErrorCode(error: Error): String = error.hexErrorCode()
}
