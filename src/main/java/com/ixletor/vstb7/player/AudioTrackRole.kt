package com.ixletor.vstb7.player

import androidx.media3.common.C

/**
 * Represents the possible roles for an audio track.
 */
enum class AudioTrackRole(val roleFlag: Int) {
    NONE(0),
    MAIN(C.ROLE_FLAG_MAIN),
    DESCRIBES_VIDEO(C.ROLE_FLAG_DESCRIBES_VIDEO);

    companion object {
        /**
         * Returns a list of [AudioTrackRole] based on the provided role flags.
         * @param roleFlags The role flags to determine the roles.
         * @return A list of [AudioTrackRole] associated with the given role flags.
         */
        fun fromRoleFlags(roleFlags: Int): List<AudioTrackRole> {
            // NONE's flag is 0, so it never matches, and flags of 0 give an empty list. Matches
            // keep declaration order.
            return entries.filter { (it.roleFlag and roleFlags) != 0 }
        }
    }
}
