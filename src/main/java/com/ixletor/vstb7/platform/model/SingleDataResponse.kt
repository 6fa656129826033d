package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonClass

/**
 * Class that holds the header fields and data fields of a response.  This contain data fields that are singular.
 *
 * @param Data any data type that the data field would be of.
 *
 * @see [MultiDataResponse]
 */
@JsonClass(generateAdapter = true)
class SingleDataResponse<Data> (
    override val header: ResponseHeader,

    /** The data payload of the response. */
    val data: Data?
) : DataResponse()
