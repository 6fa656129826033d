package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.HttpLogLevel
import com.squareup.moshi.Moshi
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Shared helpers of the OkHttp adapters.
 */
internal object Util {
    /**
     * Finds the generated adapters of the @JsonClass models.
     */
    val moshi: Moshi = Moshi.Builder().build()

    /**
     * Throws ArrayIndexOutOfBoundsException unless [offset] and [count] lie within [arrayLength].
     */
    fun checkOffsetAndCount(arrayLength: Long, offset: Long, count: Long) {
        if (offset or count < 0L || offset > arrayLength || arrayLength - offset < count) {
            throw ArrayIndexOutOfBoundsException("length=$arrayLength, offset=$offset, count=$count")
        }
    }
}

/**
 * The OkHttp logging level of the same name.
 */
internal fun HttpLogLevel.toLoggingInterceptorLogLevel(): HttpLoggingInterceptor.Level =
    HttpLoggingInterceptor.Level.valueOf(name)
