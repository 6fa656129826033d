/*
 * Base exception for HTTP client failures, carrying a message, an optional Throwable cause and an
 * optional Error, all of which toString renders.
 */
package com.ixletor.vstb7.http

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.util.stackTraceString

sealed class HttpClientException
    /**
     * Sealed, so only the subclasses in this package extend it.
     */
    protected constructor (
    override val message : String,
    override val cause : Throwable? = null,
    val errorfulCause : Error? = null)
    : Exception () {
    // Output looks like [ message= m, cause= <stack trace>, erroneousCause= <error> ], and each
    // optional part is dropped when null; for example, a message alone gives [ message= m ].
    override fun toString () : String =
        StringBuilder ().run {
            append ("[ ")

            append ("message= ")
            append (message)

            cause?.let {
                append (", ")

                append ("cause= ")
                append (it.stackTraceString ())
            }

            errorfulCause?.let {
                append (", ")

                append ("erroneousCause= ")
                append (it.toString ())
            }

            append (" ]")
        }
            .toString ()
}
