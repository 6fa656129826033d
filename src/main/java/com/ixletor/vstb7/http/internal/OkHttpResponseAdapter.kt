/*
 * Wraps an OkHttp response and turns its body into a typed value as soon as it is constructed. The
 * init block reads the body once and chooses by exact Type: Unit, String, ByteArray, the library
 * ResponseBody (wrapped as RawResponse over the whole response), or otherwise JSON, read as UTF-8
 * text and parsed with Moshi. Each branch traces the response together with the body text. An
 * exception during this conversion escapes the constructor as ResponseDeserializationException.
 * Code, headers and message are read from the wrapped response on each access.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.Response
import com.ixletor.vstb7.http.ResponseDeserializationException
import com.ixletor.vstb7.internal.FoundationInternals
import com.squareup.moshi.JsonDataException
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.Type
import kotlin.reflect.KClass
import kotlin.text.Charsets
import okhttp3.ResponseBody
import okio.BufferedSource

internal class OkHttpResponseAdapter<ResponseBodyType : Any>(
    private val internalResponse: okhttp3.Response,
    responseType: Type
) : Response<ResponseBodyType> {

    constructor(internalResponse: okhttp3.Response, responseClass: KClass<ResponseBodyType>) : this(
        internalResponse,
        responseClass.java as Type
    )

    /*
       + Accessing un-initialized body always throws a UninitializedPropertyAccessException
       + Even un-marshalling the Response body to Unit results in an initialized body value
    */
    override lateinit var body: ResponseBodyType

    override val code get() = internalResponse.code
    override val headers get() = internalResponse.headers.toMap()
    override val message get() = internalResponse.message
    override fun isSuccessful() = internalResponse.isSuccessful

    init {
        val responseBody = internalResponse.body
        // With no OkHttp body, body is never assigned and stays uninitialised rather than null.
        if (responseBody != null) {
            try {
                body = convertFromOkHttpResponseBody(responseType, responseBody)
            } catch (e: java.lang.Exception) {
                throw ResponseDeserializationException("error in reading response", e)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> convertFromOkHttpResponseBody(type: Type, body: ResponseBody): T {

        // Void is rejected before anything is read; Unit is the type that gives a result without
        // reading the body.
        if (type == Void::class.java) {
            throw IllegalArgumentException("Nothing is not a valid serializable Type")
        }

        // Types are matched by equality, so subclasses or parameterized forms of these classes
        // fall through to the JSON branch.
        val result = when (type) {
            Unit::class.java -> Unit.also {
                logResponse("")
            }
            String::class.java -> body.string().also {
                logResponse(it)
            }
            ByteArray::class.java -> body.bytes().also {
                logResponse(String(it, Charsets.UTF_8))
            }
            // This branch does not read the body here; RawResponse receives the whole OkHttp
            // response.
            com.ixletor.vstb7.http.ResponseBody::class.java -> RawResponse(internalResponse).also {
                logResponse(it.toString())
            }
            else -> convertFromJSONSource<T>(type, body.source())
        }
        if (result == null) {
            throw ResponseDeserializationException("Response Body is null")
        } else {
            return result as T
        }
    }

    private fun getJSONString(source: BufferedSource): String {
        // Lines are read with readLine and joined with nothing between them, so line breaks are
        // dropped. Closing the reader also closes the stream built on the source.
        val inputStr = source.inputStream()
        val streamReader = InputStreamReader(inputStr, Charsets.UTF_8)
        val reader = BufferedReader(streamReader)

        val responseStrBuilder = StringBuilder()
        try {
            var inputStr: String? = reader.readLine()
            while (inputStr != null) {
                responseStrBuilder.append(inputStr)
                inputStr = reader.readLine()
            }
        } catch (e: IOException) {
            FoundationInternals.logger.trace { e.toString() }
        } finally {
            reader.close()
        }

        return responseStrBuilder.toString()
    }

    private fun <T> convertFromJSONSource(type: Type, source: BufferedSource): T {
        try {
            FoundationInternals.logger.trace { "type = $type" }
            return moshiFromJson(type, source)
        } catch (e: IOException) {
            FoundationInternals.logger.error { "IOException: ${e.message}" }
            throw e
        } catch (e: JsonDataException) {
            FoundationInternals.logger.error { "JSONDataException: ${e.message}" }
            throw ResponseDeserializationException("de-serialization failed", e)
        }
    }

    private fun <T> moshiFromJson(type: Type, source: BufferedSource): T {
        val jsonAdapter = Util.moshi.adapter<T>(type)
        return getJSONString(source).let {
            logResponse(it)
            // When fromJson returns null, the elvis operator turns it into a
            // ResponseDeserializationException.
            jsonAdapter.fromJson(it)
        } ?: throw ResponseDeserializationException("Failed to un-marshal from JSON Source")
    }

    private fun logResponse(responseBody: String) =
        FoundationInternals.logger.trace { "$internalResponse\nResponse Body: $responseBody" }
}
