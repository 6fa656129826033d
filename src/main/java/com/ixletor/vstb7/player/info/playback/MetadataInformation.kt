package com.ixletor.vstb7.player.info.playback

/**
 * ID3 metadata that is included in media and made available during playback.
 *
 * @property metaTags The meta tags of the media.
 */
data class MetadataInformation(val metaTags: List<MetaTag>) {
    /**
     * Get Tag Ids
     */
    fun getTagIds(): Set<String> {
        // Tags with a null id are reported as UNKNOWN_ID, and repeated ids appear only once.
        return metaTags.map { it.id ?: UNKNOWN_ID }.toSet()
    }

    /**
     * Gets tags by identifier.
     *
     * @param tagId tag id string value
     * @return A list of meta tags whose id or frame type value matches [tagId].
     */
    fun getTagsById(tagId: String): List<MetaTag> {
        val tags = mutableListOf<MetaTag>()
        for (metaTag in metaTags) {
            // A tag matches on either its own id or its frame type's value, so passing "TXXX"
            // returns every user-defined text frame, whatever its id.
            if (metaTag.id != tagId && tagId != metaTag.type.value) continue
            tags += metaTag
        }
        return tags
    }

    override fun toString(): String {
        val sb = StringBuilder("${MetadataInformation::class.java.simpleName}")
        for (metaTag in metaTags) {
            sb.append("{")
            sb.append("id=").append(metaTag.id)
            sb.append(", type=").append(metaTag.type.value)
            sb.append(", attr=")
            metaTag.extendedAttributes?.let {
                sb.append("[")
                // Each byte prints as two hex digits, so 0x0A becomes "0a".
                for (byte in it) sb.append(String.format("%02x", byte))
                sb.append("]")
            }
            sb.append("}")
        }
        return sb.toString()
    }
}
