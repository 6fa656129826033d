package com.ixletor.vstb7.util

import android.util.Base64

/**
 * The alphabet flag for URL-safe Base64 ('-' and '_' in place of '+' and '/').
 */
const val BASE64_URL_SAFE: Int = Base64.URL_SAFE

/**
 * Base64 through android.util.Base64, on one line.
 */
@Suppress("ClassName")
internal object _Base64 {
    fun encodeBase64(bytes: ByteArray, flags: Int = Base64.DEFAULT): String =
        Base64.encodeToString(bytes, flags or Base64.NO_WRAP)

    /**
     * Null when [text] is not Base64.
     */
    fun decodeBase64ToArray(text: String): ByteArray? =
        try {
            Base64.decode(text, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            null
        }
}

/**
 * Encodes with the given android.util.Base64 [flags]; [omitPadding] drops the trailing '='.
 */
fun ByteArray.encodeBase64(flags: Int, omitPadding: Boolean = false): String =
    _Base64.encodeBase64(this, if (omitPadding) flags or Base64.NO_PADDING else flags)
