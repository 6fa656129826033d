package com.ixletor.vstb7.http

import com.squareup.moshi.JsonClass

/**
 * Error Model class.
 * @property header error header.
 */
@JsonClass(generateAdapter = true)
internal data class EdgeServiceError(val header: Header)
