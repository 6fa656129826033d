/*
 * Holds either a success value or a failure value as one of two sealed subclasses.
 */
package com.ixletor.vstb7.async

sealed class Result<out Success, out Failure> {
    data class Success<out Success, out Failure>(val value: Success) : Result<Success, Failure>()
    data class Failure<out Success, out Failure>(val value: Failure) : Result<Success, Failure>()
}
