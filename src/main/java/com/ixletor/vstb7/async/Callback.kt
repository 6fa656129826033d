package com.ixletor.vstb7.async

/**
 * Receives the outcome of an asynchronous job: its output, or the error that stopped it.
 */
fun interface Callback<Output, Failure> {
    fun complete(output: Output?, error: Failure?)
}
