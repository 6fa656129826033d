/*
 * Keeps a process-wide blacklist of custom event names that is fetched over HTTP on a background
 * IO scope. Callers query it synchronously. A fetch parses a body shaped as {"data": {...}} into
 * the filter and reports completion through the callback. Until the first successful fetch, the
 * default filter is empty, so no event counts as blacklisted.
 */
package com.ixletor.vstb7.analytics.config

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.analytics.model.ApplicationEvent
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.awaitResult
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.IOException

internal class CustomEventHandler {

    companion object {
        private val moshi = Moshi.Builder().build()

        /**
         * SupervisorJob keeps one failed launch from cancelling the scope for later fetches.
         */
        private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        /**
         * Written on an IO thread and read from any thread, hence volatile; a null value means
         * nothing is blacklisted.
         */
        @Volatile
        private var customEventsBlackListFilter: CustomEventBlacklistFilter? = CustomEventBlacklistFilter()

        private fun parseResponse(response: String): CustomEventBlacklistFilter? {
            // A new adapter is obtained from the shared Moshi instance on each parse.
            val jsonAdapter: JsonAdapter<DataOnlyResponse> = moshi.adapter(DataOnlyResponse::class.java)
            return jsonAdapter.fromJson(response)?.data
        }

        fun fetchCustomEventsConfig(url: String, callback: Callback<Unit, Error>) {
            coroutineScope.launch {
                val client = FoundationFactory.defaultPlatformHttpClient()
                when (val result = client.callWith(Unit::class, String::class) {
                    url(url)
                }.awaitResult()) {
                    is Result.Failure -> {
                        analyticsLogger.info { result.value.message }
                        // The error cause goes to the callback and the filter is left unchanged.
                        callback.complete(Unit, result.value.errorfulCause)
                    }
                    is Result.Success -> {
                        // Replaces the whole filter; a body that parses to null clears it, so
                        // nothing is blacklisted. A body that cannot be parsed leaves the previous filter.
                        try {
                            customEventsBlackListFilter = parseResponse(result.value)
                        } catch (e: IOException) {
                            analyticsLogger.info { e.toString() }
                        } catch (e: JsonDataException) {
                            analyticsLogger.info { e.toString() }
                        }
                        // Success is reported even when the body could not be parsed, since parse
                        // errors are only logged.
                        callback.complete(Unit, null)
                    }
                }
            }
        }

        fun isAppStateChangeEventsPairBlackListed(): Boolean {
            // True only when both the background and the foreground event are listed; if only one
            // is listed, the result is false.
            return isEventBlacklisted(ApplicationEvent.APP_BACKGROUND.event) && isEventBlacklisted(ApplicationEvent.APP_FOREGROUND.event)
        }

        fun isEventBlacklisted(eventName: String): Boolean {
            // Uses an exact, case-sensitive List.contains check; a null filter gives false.
            return customEventsBlackListFilter?.let {
                it.blackListedCustomEvents.contains(eventName)
            } ?: false
        }
    }
}
