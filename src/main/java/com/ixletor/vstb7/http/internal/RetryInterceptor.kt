/*
 * Retries a request in an OkHttp interceptor chain when it fails with a socket timeout or an
 * unknown host. Before each retry it waits for a delay that grows linearly. The request is sent at
 * most maxRetryCount + 1 times. Any other exception, or a retryable one after the retries run out,
 * is rethrown.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.defaultLogger
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Interceptor that retries the network request for certain exceptions
 */
class RetryInterceptor(private val maxRetryCount: Int,
                       private val baseRetryDelayMillis: Long) : Interceptor {

    /**
     * Example: with base 100 ms, retries 1, 2 and 3 wait 100, 200 and 300 ms.
     */
    private fun calculateRetryDelay(attempt: Int): Long = baseRetryDelayMillis * attempt

    private fun isRetryableException(exception: Exception) = exception is SocketTimeoutException ||
            exception is UnknownHostException

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var attempt = 0
        while (true) {
            try {
                return chain.proceed(chain.request())
            } catch (exception: Exception) {
                defaultLogger.trace { "Exception thrown ${exception} " }
                // attempt is incremented before the delay is computed, so the first retry waits
                // base × 1 rather than zero. With maxRetryCount 0, every exception is rethrown at
                // once.
                if ( isRetryableException(exception) && attempt < maxRetryCount) {
                    ++attempt
                }else {
                    throw exception
                }
                val delay = calculateRetryDelay(attempt)
                // Blocks the calling thread for the delay.
                Thread.sleep(delay)
                defaultLogger.trace { "Encountered network failure and retrying after $delay milliseconds delay" }
            }
        }
    }
}
