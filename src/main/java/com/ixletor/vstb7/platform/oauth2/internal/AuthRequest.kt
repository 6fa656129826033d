/*
 * Supplies the form body of a client-credentials token request as five indexed key/value pairs,
 * with fixed audience, grant type and scope values around the caller's client ID and secret.
 */
package com.ixletor.vstb7.platform.oauth2.internal

import com.ixletor.vstb7.http.FormRequestBody

data class AuthRequest(
    val clientID: String,
    val clientSecret: String
) : FormRequestBody {

    override val count: Int = 5

    /**
     * Valid indices are 0 to 4, matching count; any other index throws.
     */
    override fun formFieldEntryAt(index: Int) = when (index) {
        0 -> FORM_KEY_AUDIENCE to FORM_VALUE_AUDIENCE
        1 -> FORM_KEY_GRANT_TYPE to FORM_VALUE_GRANT_TYPE_CLIENT_CREDENTIALS
        2 -> FORM_KEY_CLIENT_ID to clientID
        3 -> FORM_KEY_CLIENT_SECRET to clientSecret
        4 -> FORM_KEY_SCOPE to FORM_VALUE_SCOPE
        else -> throw IllegalArgumentException("invalid index")
    }

    override fun isFormFieldEncoded(index: Int): Boolean = true

}
