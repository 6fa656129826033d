package com.ixletor.vstb7.error

import com.ixletor.vstb7.error.ErrorCodes.ErrorCategory
import kotlin.jvm.JvmStatic

/**
 * Represents an error.
 */
interface Error {

    /**
     * The *errorCode* of the error.
     */
    val errorCode: Int

    /**
     * The *errorMessage* of the error.
     */
    val errorMessage: String

    /**
     * A description that can be used to provide any additional information related to this Error
     */
    val contextDescription: String?

    /**
     * Internal Error
     */
    val internalError: Error?

    /**
     * The internal component specific error code of the error.
     */
    val componentErrorCode: Int

    /**
     * Returns true if the error code of the error belongs to passed error code category.
     * @param category the error code category to check
     * @return true if error code belongs to passed error code category; false otherwise
     */
    fun doesBelongToCategory(@ErrorCategory category: Int) =
            (errorCode and category) == category

    companion object {

        /**
         * Creates an Error.
         *
         * @param errorCode        The error code for this error.
         * @param errorMessage     The error message for this error.
         * @param contextDescription Context related to this Error
         * @param internalError    Internal Error. Defaults to null.
         * @return The created error.
         */
        @JvmStatic
        fun create(errorCode: Int, errorMessage: String = "Unknown Error Occurred", contextDescription: String? = null, internalError: Error? = null): Error = Error(errorCode, errorMessage, contextDescription, internalError)

        /**
         * Creates an Error.
         *
         * @param errorCode    The error code for this error.
         * @param errorMessage The error message for this error.
         * @param exception    The Exception.
         * @return The created error.
         */
        @JvmStatic
        fun create(errorCode: Int, errorMessage: String = "Unknown Error Occurred", exception: Exception): ExceptionalError = Error(errorCode, errorMessage, exception)

    }
}
