/*
 * Holds content metadata whose rating and length travel as the JSON keys "contentrating" and
 * "len". Length defaults to an empty string and customExtensions defaults to null, so both may be
 * omitted.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class APSContent(
  val id: String,
  @Json(name = "contentrating")
  val rating: String,
  val genre: String,
  val channel: String,
  @Json(name = "len")
  val length: String = "",
  val language: String,
  override val customExtensions: Map<String, Any>? = null
) : APSExtensible {
    /**
     * Compares all seven properties by value, so two contents whose customExtensions maps hold
     * equal entries are equal even when the maps are distinct instances.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is APSContent) return false

        if (id != other.id) return false
        if (rating != other.rating) return false
        if (genre != other.genre) return false
        if (channel != other.channel) return false
        if (length != other.length) return false
        if (language != other.language) return false
        if (customExtensions != other.customExtensions) return false

        return true
    }

    /**
     * Folds the field hashes together with multiplier 31 in declaration order and counts a null
     * customExtensions as 0, which keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + rating.hashCode()
        result = 31 * result + genre.hashCode()
        result = 31 * result + channel.hashCode()
        result = 31 * result + length.hashCode()
        result = 31 * result + language.hashCode()
        result = 31 * result + (customExtensions?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "APSContent(id=$id, rating=$rating, genre=$genre, channel=$channel, length=$length, language=$language, customExtensions=$customExtensions)"
    }
}
