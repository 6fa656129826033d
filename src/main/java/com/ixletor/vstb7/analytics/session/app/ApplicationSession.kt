package com.ixletor.vstb7.analytics.session.app

/**
 * One shared name, so every reference to the periodic throttle fetcher agrees.
 */
internal const val PERIODIC_THROTTLE_FETCHER = "periodic_throttle_fetcher"
