/*
 * Starts the Datazoom SDK with the configured id and verbose logging, then turns its event stream
 * into a single result. After Datazoom.init, connect watches sdkEvents, and whichever of SdkInit
 * or SdkError arrives first completes the callback, with true or with an Error. The completed flag
 * is local to each connect call and captured by the watcher. Other event kinds are ignored.
 */
package com.ixletor.vstb7.analytics.provider.datazoom.internal

import com.ixletor.vstb7.analytics.config.analyticsLogger
import com.ixletor.vstb7.analytics.provider.datazoom.DatazoomConfiguration
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import io.datazoom.sdk.Config
import io.datazoom.sdk.Datazoom
import io.datazoom.sdk.SdkEvent
import io.datazoom.sdk.logs.LogLevel

internal class DatazoomAnalyticsConnector {
    fun connect(config: DatazoomConfiguration, callback: Callback<Boolean, Error>) {
        Datazoom.init(Config.Builder(config.id).also { builder ->
            builder.logLevel(LogLevel.VERBOSE)
        }.build())

        // Success is reported once the SDK signals init; the callback is completed only once.
        var completed = false

        Datazoom.sdkEvents.watch { event ->
            when (event) {
                is SdkEvent.SdkInit -> {
                    // Logging runs for every SdkInit, including ones that arrive after the
                    // callback has completed.
                    analyticsLogger.debug { "sdkEvents: $event" }
                    if (!completed) {
                        completed = true
                        callback.complete(true, null)
                    }
                }
                is SdkEvent.SdkError -> {
                    // An SDK error without a message is reported with the exception's description.
                    if (!completed) {
                        completed = true
                        // The SDK exception becomes the cause of the wrapped Exception passed to
                        // Error.create.
                        callback.complete(
                            null,
                            Error.create(
                                16779269,
                                event.exception.message ?: event.exception.toString(),
                                Exception(event.exception)
                            )
                        )
                    }

                }
            }
        }
    }
}
