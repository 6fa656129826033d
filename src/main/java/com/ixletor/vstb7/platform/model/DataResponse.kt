package com.ixletor.vstb7.platform.model

/**
 * Base class for responses from the platform.
 */
sealed class DataResponse {

  /**
   * Response header data
   */
  abstract val header: ResponseHeader
}
