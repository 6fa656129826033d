package com.ixletor.vstb7.http

/**
 * A read-only model of an http [Response].
 *
 * @param RespBody the platform-specific type for the response body
 */
public interface Response<out RespBody> {

    /**
     *  @suppress
     */
    public val code: Int

    /**
     *  @suppress
     */
    public val message: String

    /**
     * The headers returned from the response as they may be useful
     */
    public val headers: Map<String, String>

    /**
     * Extracts the response payload as a platform-specific type
     */
    public val body: RespBody?

    /**
     * Returns `true` iff the response is successful.
     */
    public fun isSuccessful(): Boolean
}
