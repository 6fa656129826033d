/*
 * Defines a typed HTTP exchange that runs in one of three ways: blocking with execute,
 * asynchronously with enqueue and a Callback, or suspending with await, and that can also be
 * cancelled. Factory builds calls from a pair of reflective Types or a pair of KClasses, given
 * either a finished Request or a builder lambda. The KClass builder variant is deprecated in
 * favour of an extension.
 */
package com.ixletor.vstb7.http

import java.lang.reflect.Type
import kotlin.DeprecationLevel
import kotlin.ReplaceWith
import kotlin.reflect.KClass

interface Call<RequestBody, ResponseBody>: Cloneable{

    interface Factory{
        fun<ReqBody, ResBody> callWith(requestSerializationType: Type,
                                       responseDeSerializationType: Type, build: Request.Builder<ReqBody>.()->Unit): Call<ReqBody, ResBody>
        fun<ReqBody, ResBody> callWith(requestSerializationClass: KClass<ReqBody & Any>,
                                       responseDeSerializationClass: KClass<ResBody & Any>, request: Request<ReqBody>): Call<ReqBody, ResBody>
        @Deprecated(level = DeprecationLevel.WARNING,
            replaceWith = ReplaceWith("this.callWith<ReqBody,ResBody>(build)", "com.ixletor.vstb7.http.callWith"),
            message = "Not for external Use. Please use http.callWith extension function")
        fun<ReqBody, ResBody> callWith(requestSerializationClass: KClass<ReqBody & Any>,
                                       responseDeSerializationClass: KClass<ResBody & Any>, build: Request.Builder<ReqBody>.()->Unit): Call<ReqBody, ResBody>
    }

    /**
     * Returns a non-null body or throws.
     */
    @Throws(HttpClientException::class, InterruptedException::class)
    fun execute(): ResponseBody & Any

    fun enqueue(responseCallback: Callback<RequestBody, ResponseBody>)

    fun cancel()

    /**
     * Unlike execute, this may return a null body.
     */
    @Throws(HttpClientException::class)
    suspend fun await() : ResponseBody?

    val response: Response<out ResponseBody>?

    val request: Request<RequestBody>

}
