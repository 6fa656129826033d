/*
 * Holds an ad's optional skip offset, autoplay flag and content position.
 */
package com.ixletor.vstb7.player.ad.om

import com.ixletor.vstb7.player.ad.AdContentTimePosition

data class VASTProperties(val skipOffset: Long? = null, val isAutoPlay: Boolean = false, val position: AdContentTimePosition)
