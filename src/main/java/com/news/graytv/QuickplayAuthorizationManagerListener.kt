package com.news.graytv

import com.ixletor.vstb7.platform.model.ContentAuthorizationToken

/**
 * Receives the result of content authorization: the token and clientId on success, or a message
 * and code on failure.
 */
interface QuickplayAuthorizationManagerListener{
    /**
     * Called when content authorization is successfully obtained.
     *
     * @param contentAuthorizationToken The token that authorizes playback of the content.
     */
    fun onAuthorized(contentAuthorizationToken: ContentAuthorizationToken, clientId: String)

    /**
     * Called when authorization fails.
     *
     * @param message Error message describing what went wrong
     * @param code Error code
     */
    fun onError(message: String, code: Int)
}
