/*
 * Kotlin extensions over _Base64 that encode strings and byte arrays and decode text; strings are
 * first turned into bytes with the given charset, UTF-8 by default.
 */
package com.ixletor.vstb7.util

import java.nio.charset.Charset

fun String.toBase64(charset: Charset = Charsets.UTF_8) : String
{
    val  byteArray = this.toByteArray(charset)
    val base64String = _Base64.encodeBase64(byteArray)
    return base64String
}

fun ByteArray.toBase64() : String {
    return _Base64.encodeBase64(this)
}

fun String.decodeBase64() : ByteArray? {
    return _Base64.decodeBase64ToArray(this)
}
