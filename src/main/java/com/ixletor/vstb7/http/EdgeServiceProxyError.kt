package com.ixletor.vstb7.http

import com.squareup.moshi.JsonClass

/**
 * Edge service proxy error.
 * @property code Code.
 * @property errorCode Error code.
 * @property type Error type.
 * @property message Error message.
 */
@JsonClass(generateAdapter = true)
data class EdgeServiceProxyError(val code: String, val errorCode: Int, val type: String, val message: String)
