package com.ixletor.vstb7.player.internal.exo.metadata

import android.media.MediaMetadata
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat

/**
 * Returns a [MediaMetadata] instance for representing the current item in Android's `MediaSession`.
 *
 * It converts this media3 metadata into Android's [MediaMetadata] and adds the [duration] when given.
 *
 * @param duration Duration in milliseconds.
 */
internal fun androidx.media3.common.MediaMetadata.getCurrentItemMetadata(duration: Long? = null): MediaMetadata {
    // The return inside run exits getCurrentItemMetadata itself. The converted metadata never
    // carries a duration, so the key exists only when duration is given.
    return toAndroidMediaMetadata().run {
        val builder = MediaMetadata.Builder(this)
        duration?.let { builder.putLong(MediaMetadata.METADATA_KEY_DURATION, it) }
        return builder.build()
    }
}

/**
 * Creates an instance of [MediaMetadata] representing a video advertisement in `MediaSession`.
 *
 * It copies this [MediaMetadata], sets the advertisement title, clears the album and sets the [duration],
 * or -1 when no duration is given.
 *
 * @param duration Duration in milliseconds.
 */
internal fun MediaMetadata.getVideoAdMetadata(duration: Long?): MediaMetadata {
    // The copy keeps every key of this metadata; only title, album and duration are replaced. The
    // album is set to an empty string rather than removed.
    val builder = MediaMetadata.Builder(this).apply {
        putString(MediaMetadata.METADATA_KEY_TITLE, "Advertisement")
        putString(MediaMetadata.METADATA_KEY_ALBUM, "")
        // The duration key is always written: the given value, or -1 when duration is null.
        duration?.let { it ->
            if (putLong(MediaMetadata.METADATA_KEY_DURATION, it) == null) {
                putLong(MediaMetadata.METADATA_KEY_DURATION, -1L)
            }
        } ?: putLong(MediaMetadata.METADATA_KEY_DURATION, -1L)
    }
    return builder.build()
}

/**
 * Converts a [androidx.media3.common.MediaMetadata] into Android's [MediaMetadata].
 *
 * @see MediaMetadata.toMediaMetadata
 */
internal fun androidx.media3.common.MediaMetadata.toAndroidMediaMetadata(): MediaMetadata? {
    // Only non-null media3 fields are written, so absent fields leave their keys unset.
    val builder = MediaMetadata.Builder()

    // Map fields from media3 MediaMetadata to Android MediaMetadata
    title?.let {
        // Title fills both TITLE and DISPLAY_TITLE. A non-null displayTitle below overwrites
        // DISPLAY_TITLE, so this block must stay first.
        builder.putString(MediaMetadata.METADATA_KEY_TITLE, it.toString())
        builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, it.toString())
    }
    artist?.let {
        builder.putString(MediaMetadata.METADATA_KEY_ARTIST, it.toString())
    }
    // Album likewise fills DISPLAY_SUBTITLE until a non-null subtitle below overwrites it.
    albumTitle?.let {
        builder.putString(MediaMetadata.METADATA_KEY_ALBUM, it.toString())
        builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, it.toString())
    }

    writer?.let {
        builder.putString(MediaMetadata.METADATA_KEY_WRITER, it.toString())
    }
    composer?.let {
        builder.putString(MediaMetadata.METADATA_KEY_COMPOSER, it.toString())
    }

    recordingYear?.let {
        builder.putLong(MediaMetadata.METADATA_KEY_YEAR, it.toLong())
    }

    trackNumber?.let {
        builder.putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, it.toLong())
    }

    totalTrackCount?.let {
        builder.putLong(MediaMetadata.METADATA_KEY_NUM_TRACKS, it.toLong())
    }

    discNumber?.let {
        builder.putLong(MediaMetadata.METADATA_KEY_DISC_NUMBER, it.toLong())
    }

    albumArtist?.let {
        builder.putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, it.toString())
    }

    displayTitle?.let {
        builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, it.toString())
    }

    subtitle?.let {
        builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, it.toString())
    }

    description?.let {
        builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, it.toString())
    }

    genre?.let {
        builder.putString(MediaMetadata.METADATA_KEY_GENRE, it.toString())
    }

    compilation?.let {
        builder.putString(MediaMetadata.METADATA_KEY_COMPILATION, it.toString())
    }

    // Artwork goes to both ART_URI and DISPLAY_ICON_URI; toMediaMetadata reads it back through
    // DISPLAY_ICON_URI.
    artworkUri?.let {
        builder.putString(MediaMetadata.METADATA_KEY_ART_URI, it.toString())
        builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, it.toString())
    }

    return builder.build()
}

/**
 * Converts an Android [MediaMetadata] into [androidx.media3.common.MediaMetadata].
 *
 * @see MediaMetadata.toAndroidMediaMetadata
 */
internal fun MediaMetadata.toMediaMetadata(customMetadata: String?): androidx.media3.common.MediaMetadata {
    // Extract fields from Android MediaMetadata
    val title = getString(MediaMetadata.METADATA_KEY_TITLE) ?: getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
    val artist = getString(MediaMetadata.METADATA_KEY_ARTIST)
    val album = getString(MediaMetadata.METADATA_KEY_ALBUM) ?: getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)
    val writer = getString(MediaMetadata.METADATA_KEY_WRITER)
    val composer = getString(MediaMetadata.METADATA_KEY_COMPOSER)
    // getLong returns 0 for a missing key, so an absent year, track numbers or duration become 0
    // rather than null.
    val year = getLong(MediaMetadata.METADATA_KEY_YEAR)
    val trackNumber = getLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER)
    val totalTracks = getLong(MediaMetadata.METADATA_KEY_NUM_TRACKS)
    val discNumber = getLong(MediaMetadata.METADATA_KEY_DISC_NUMBER)
    val albumArtist = getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
    val duration = getLong(MediaMetadata.METADATA_KEY_DURATION)
    // ALBUM_ART_URI wins over DISPLAY_ICON_URI; the chosen string is parsed with Uri.parse.
    val artworkUri = (getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI) ?: getString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI))?.let { Uri.parse(it) }

    val displayTitle = getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
    val subtitle = getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)
    val description = getString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION)
    val iconUri = getString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI)?.let { Uri.parse(it) }

    // Create a media3 MediaMetadata instance using the extracted fields
    val metadataBuilder = androidx.media3.common.MediaMetadata.Builder()
    // Map fields from Android MediaMetadata to media3 MediaMetadata
    title?.let {
        metadataBuilder.setTitle(it)
    } ?: run {
        // Reached only when both TITLE and DISPLAY_TITLE are missing, so this sets null.
        metadataBuilder.setTitle(displayTitle)
    }
    subtitle?.let {
        metadataBuilder.setSubtitle(it)
    } ?: run {
        // Falls back to album, which is itself ALBUM or DISPLAY_SUBTITLE. With all three missing
        // the subtitle stays null.
        metadataBuilder.setSubtitle(album)
    }
    metadataBuilder.setDisplayTitle(displayTitle)
    metadataBuilder.setArtist(artist)
    metadataBuilder.setAlbumTitle(album)
    metadataBuilder.setComposer(composer)
    // Missing keys read as 0, so these become 0 rather than unset. Long to Int keeps only the low
    // 32 bits, so values outside the Int range wrap.
    metadataBuilder.setTrackNumber(trackNumber.toInt())
    metadataBuilder.setTotalTrackCount(totalTracks.toInt())
    metadataBuilder.setDiscNumber(discNumber.toInt())
    metadataBuilder.setWriter(writer)
    metadataBuilder.setArtworkUri(artworkUri ?: iconUri)
    metadataBuilder.setDescription(description)
    // Album artist is set here, even with null.
    metadataBuilder.setAlbumArtist(albumArtist)
    metadataBuilder.setRecordingYear(year.toInt())

    // Pass the duration through the metadata extras
    val extras = Bundle().apply {
        // Duration travels in the extras under the Android key name; it is 0 when the source had
        // none.
        putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
        customMetadata?.let {
            // Readers must use this exact key. It is absent when customMetadata is null.
            putString("custom-metadata", it)
        }
    }
    return metadataBuilder.setExtras(extras)
        .build()
}

/**
 * Builds a MediaMetadataCompat with android.media.MediaMetadata key names. Every string key is
 * written, so a null field is stored as a null value.
 */
internal fun androidx.media3.common.MediaMetadata.toMediaMetadataCompact(): MediaMetadataCompat {
    return MediaMetadataCompat.Builder().apply {
        putString(MediaMetadata.METADATA_KEY_TITLE, title?.toString())
        putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, artworkUri?.toString())

        // ARTIST takes albumArtist, not artist.
        putString(MediaMetadata.METADATA_KEY_ARTIST, albumArtist?.toString())
        putString(MediaMetadata.METADATA_KEY_ALBUM, albumTitle?.toString())
        putString(MediaMetadata.METADATA_KEY_GENRE, genre?.toString())
        putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, artworkUri?.toString())

        // A missing track number or track count is stored as 0.
        putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, trackNumber?.toLong() ?: 0)
        putLong(MediaMetadata.METADATA_KEY_NUM_TRACKS, totalTrackCount?.toLong() ?: 0)
        putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title?.toString())
        putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, subtitle?.toString())
        putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, description?.toString())
    }.build()

}

/**
 * Returns a copy of this [MediaMetadata] with the [duration] added when given.
 *
 * @param duration Duration in milliseconds.
 */
fun MediaMetadata.getCurrentItemMetadata(duration: Long? = null): MediaMetadata {
    // Builder(this) copies all keys; without a duration, any existing duration is kept.
    val builder = MediaMetadata.Builder(this)
    duration?.let { builder.putLong(MediaMetadata.METADATA_KEY_DURATION, it) }
    return builder.build()
}
