package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error

/**
 * Delegate for retrieving user authorization token.
 */
interface UserAuthorizationDelegate {
    /**
     * Fetch a UserAuthorizationData that is associated with the user authorization flow.
     * */
    fun fetchUserAuthorizationToken(
        callback: Callback<UserAuthorizationData, Error>
    )
}
