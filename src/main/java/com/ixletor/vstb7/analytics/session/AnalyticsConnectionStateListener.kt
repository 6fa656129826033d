/*
 * Receives the outcome of analytics activation, either success or a failure error.
 */
package com.ixletor.vstb7.analytics.session

import com.ixletor.vstb7.error.Error

interface AnalyticsConnectionStateListener {
  fun onSuccess()
  fun onFailure(error: Error)
}
