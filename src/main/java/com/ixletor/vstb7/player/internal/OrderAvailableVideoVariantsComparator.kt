/*
 * Orders track variants by ascending bitrate, the same order the VFPO monitor sorts into.
 */
package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.player.model.TrackVariantInfo

internal class OrderAvailableVideoVariantsComparator : Comparator<TrackVariantInfo> {

    override fun compare(o1: TrackVariantInfo, o2: TrackVariantInfo): Int = compareValues(o1.bitRate, o2.bitRate)

}
