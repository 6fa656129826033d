/*
 * Error wrapping an exception. Its context description is not stored: each read rebuilds it from
 * the exception's stack trace. The exception is always printed, while context and nested error
 * appear only when non-null.
 */
package com.ixletor.vstb7.error

import com.ixletor.vstb7.error.ErrorCodes.ErrorCategory
import com.ixletor.vstb7.util.stackTraceString

internal class ExceptionalErrorImpl(override val errorCode: Int, override val errorMessage: String = UNKNOWN_ERROR, override val internalException: Exception, override val internalError: Error? = null) : ExceptionalError {

    override fun doesBelongToCategory(@ErrorCategory category: Int) = super.doesBelongToCategory(category)

    override val contextDescription: String?
        get() = internalException.stackTraceString()

    /**
     * Uses the same mask as ErrorImpl, so 0x400012 yields 0x12.
     */
    override val componentErrorCode: Int
        get() = errorCode and 0x0000FFFF

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("[ ").append("errorCode: ").append(errorCode.toString()).append(", ").append("errorMessage: ").append(errorMessage).append(", ").append("internalException: ").append(internalException)
        // The getter runs twice here, once for the check and once for the append, so the stack
        // trace text is built twice.
        if (contextDescription != null) {
            sb.append(", ").append("contextDescription: ").append(contextDescription)
        }
        if (internalError != null) {
            sb.append(", ").append("internalError: ").append(internalError)
        }
        sb.append(" ]")
        return sb.toString()
    }
}
