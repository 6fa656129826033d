package com.ixletor.vstb7.error

/**
 * Represents an error related to an exception.
 */
interface ExceptionalError : Error {

    /**
     * The internal [Exception] of the error
     */
    val internalException: Exception

}
