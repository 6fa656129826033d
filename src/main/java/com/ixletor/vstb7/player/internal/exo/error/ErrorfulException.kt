/*
 * Carries an error code, message and optional context as a throwable RuntimeException that is also
 * an Error; componentErrorCode keeps only errorCode's low 16 bits.
 */
package com.ixletor.vstb7.player.internal.exo.error

import com.ixletor.vstb7.error.Error

class ErrorfulException(override val errorCode: Int, override val message:String, override val contextDescription: String? = null) : RuntimeException(), Error {

    constructor(error: Error) : this(error.errorCode, error.errorMessage)

    override val componentErrorCode: Int
        get() = errorCode and 0xFFFF // component-level error code

    override val errorMessage: String
        get() = message

    override val internalError: Error? = null
}
