/*
 * Turns the adapter's numbered ad events into AdEventListener callbacks, casting the untyped param
 * to the type each callback expects.
 */
package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdInfo

internal fun CorePlayer.dispatchAdEvent(event: Int, param: Any?) {
    when (event) {
        // Break events use a safe cast, so a mismatched param arrives as null. The ad and error
        // events below use hard casts and throw ClassCastException instead.
        401 -> { // ad break started

            forEachAdEventListener {
                it.onAdBreakStart(param as? AdBreakInfo)
            }
        }

        402 -> { // ad break ended
            forEachAdEventListener {
                it.onAdBreakEnd(param as? AdBreakInfo)
            }
        }

        403 -> { // ad started
            forEachAdEventListener {
                it.onAdStart(param as AdInfo)
            }
        }

        404 -> { // ad ended
            forEachAdEventListener {
                it.onAdEnd(param as AdInfo)
            }
        }

        405 -> { // ad error
            forEachAdEventListener {
                it.onAdError(param as Error)
            }
        }
    }
}
