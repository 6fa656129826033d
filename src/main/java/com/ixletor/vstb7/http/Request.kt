package com.ixletor.vstb7.http

import java.net.URL

/**
 * A read-only model of an http request.
 *
 * @property url a [URL]
 * @property method the http method
 * @property headers header key/value store
 * @property body a blob of holder-specific type.
 */
public interface Request<out RequestBody> {

    public val url: URL

    /**
     * Compared against the companion constants, so the value must match them exactly, including
     * case.
     */
    public val method: String

    /**
     * A Map holds one value per header name, so a repeated header keeps only one value.
     */
    public val headers: Map<String, String>

    public val body: RequestBody?

    /**
     * Allows mutation of an http [Request].
     *
     * @param ReqBody the holder-specific type for the request blob
     */
    public interface Builder<ReqBody> {

        /** @suppress */
        public fun pathSegment(path: String): Builder<ReqBody>

        /** @suppress */
        public fun queryParameters(params: Map<String, String>, alreadyEncoded: Boolean = false): Builder<ReqBody>

        /** @suppress */
        public fun addQueryParam(name: String, value: String?, alreadyEncoded: Boolean = false): Builder<ReqBody>

        /** @suppress */
        public fun header(name: String, value: String): Builder<ReqBody>

        /** @suppress */
        public fun headers(headers: Map<String, String>): Builder<ReqBody>

        // The URL is given as text; buildWith passes URL.toString() here.
        public fun url(url: String): Builder<ReqBody>

        public fun get(): Builder<ReqBody>

        public fun head(): Builder<ReqBody>

        public fun post(body: ReqBody): Builder<ReqBody>

        // Unlike post and put, delete accepts a null body.
        public fun delete(body: ReqBody?): Builder<ReqBody>

        public fun put(body: ReqBody): Builder<ReqBody>

        public fun build(): Request<ReqBody>
    }

    public companion object {
        public const val METHOD_GET = "GET"
        public const val METHOD_HEAD = "HEAD"
        public const val METHOD_POST = "POST"
        public const val METHOD_PUT = "PUT"
        public const val METHOD_DELETE = "DELETE"
    }
}
