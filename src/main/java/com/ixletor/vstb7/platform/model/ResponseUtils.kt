package com.ixletor.vstb7.platform.model

import com.ixletor.vstb7.error.Error
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * A separate default Moshi instance, used only to serialize error lists.
 */
private val moshi = Moshi.Builder().build()
private val errorListJsonAdapter
        = moshi.adapter<List<ResponseError>>(Types.newParameterizedType(List::class.java,
    ResponseError::class.java))

/**
 * Returns true if the response header has a 0 code.
 */
fun DataResponse.isSuccess(): Boolean = header.code == 0

/**
 * Converts a list of response errors into an [Error] object. Only the first error object is used for the code and
 * description of the [Error] object, while the JSON of all error objects of the list is passed along with it.
 */
fun List<ResponseError>.toError(): Error {
    if (!this.isEmpty()) {
        return Error(this[0].code, this[0].description, errorListJsonAdapter.toJson(this))
    }
    // An empty list yields code 261 and carries no error JSON.
    return Error(261, "No Error Objects Found")
}
