/*
 * Build the parameterized Type for MultiDataResponse or SingleDataResponse of T, for use in Moshi
 * adapter lookups.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Types
import java.lang.reflect.Type

internal inline fun <reified T> multiValueResponseType(): Type
        = Types.newParameterizedType(MultiDataResponse::class.java, T::class.java)

internal inline fun <reified T> singleValueResponseType(): Type
        = Types.newParameterizedType(SingleDataResponse::class.java, T::class.java)
