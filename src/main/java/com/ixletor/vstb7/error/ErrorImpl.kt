/*
 * Default Error holding a code, a message, and an optional context and nested error. It derives
 * the component code from the low bits and renders the present fields for logs.
 */
package com.ixletor.vstb7.error

import com.ixletor.vstb7.error.ErrorCodes.ErrorCategory

internal class ErrorImpl(override val errorCode: Int, override val errorMessage: String = UNKNOWN_ERROR, override val internalError: Error? = null, override val contextDescription: String? = null) : Error {

    override fun doesBelongToCategory(@ErrorCategory category: Int) = super.doesBelongToCategory(category)

    /**
     * Keeps the low 16 bits and drops the category bits; for example, 0x010005 yields 5.
     */
    override val componentErrorCode: Int
        get() = errorCode and 0x0000FFFF

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("[ ").append("errorCode: ").append(errorCode.toString()).append(", ").append("errorMessage: ").append(errorMessage)
        if (contextDescription != null) {
            sb.append(", ").append("contextDescription: ").append(contextDescription)
        }
        // Nested errors render recursively through their own toString.
        if (internalError != null) {
            sb.append(", ").append("internalError: ").append(internalError.toString())
        }
        sb.append(" ]")
        return sb.toString()
    }
}
