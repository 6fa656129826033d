package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonClass

/**
 * Wraps a multiple data result.
 *
 *
 * @param header       The header information for this result.
 * @param data         The data items of this result. Empty by default.
 */
@JsonClass(generateAdapter = true)
class MultiDataResponse<Data>(
        override val header: ResponseHeader,
        val data: List<Data> = emptyList()
) : DataResponse()
