/*
 * A DataResponse that carries only the required response header.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class NoDataResponse(override val header: ResponseHeader) : DataResponse()
