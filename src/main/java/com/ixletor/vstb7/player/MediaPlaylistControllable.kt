package com.ixletor.vstb7.player

/**
 * Transition trigger codes carried in MediaPlaylistItemTransitionInfo.transitionTrigger. The four
 * values run 100 to 103, so each trigger has its own code.
 */
const val TRANSITION_TRIGGER_REPEAT : Int = 100

const val TRANSITION_TRIGGER_AUTO : Int = 101

const val TRANSITION_TRIGGER_SEEK : Int = 102

const val TRANSITION_TRIGGER_PLAYLIST_CHANGED : Int = 103

/**
 * Default randomSeed for setShuffleMode. Because the seed is fixed, callers that pass no seed all
 * share the same seed value.
 */
const val DEFAULT_RANDOM_SEED : Long = 1_234_567_890L

/**
 * Returned by the index getters when there is no current, next or previous item. Valid indices
 * start at 0, so -1 can never clash with one.
 */
const val INDEX_UNSET : Int = -1

/**
 * This is Long.MIN_VALUE + 1. Pass it as seekTo's positionMs to ask for the item's default
 * position instead of an explicit time.
 */
const val TIME_UNSET : Long = -9223372036854775807L

const val DEFAULT_INDEX : Int = 0

/**
 * 10,000 ms, which is 10 seconds.
 */
const val DEFAULT_LOAD_MEDIA_TIMEOUT_MS: Int = 10_000

/**
 * 5,000 ms, which is 5 seconds.
 */
const val DEFAULT_PRELOAD_DURATION_MS: Long = 5_000L

/**
 * Every member has a default body, so an implementation overrides only what it supports. The
 * defaults act like an empty playlist: queries return null, 0, INDEX_UNSET or false, and mutators
 * do nothing.
 */
interface MediaPlaylistControllable {

    /**
     * Both callbacks default to empty bodies, so a listener implements only the events it needs.
     */
    interface Listener {
        /**
         * Called when playback transitions to another media playlist item.
         *
         * @param mediaPlaylistItemTransitionInfo the new media playlist item and the trigger of the transition.
         */
        fun onMediaPlaylistItemTransition(mediaPlaylistItemTransitionInfo: MediaPlaylistItemTransitionInfo) {}

        /**
         * Called when the player queue has changed.
         */
        fun onPlayerQueueChanged() {}
    }

    /**
     * Returns the current media playlist item.
     *
     * <p> When the player is playing the current media playlist item, it returns the media playlist item being played.
     * If the player is playing an ad, it returns the corresponding media playlist item the player is currently
     * interacting. When the player is idle without any media playlist item, `null` is returned.
     */
    val currentMediaPlaylistItem: MediaPlaylistItem? get() {
        // The default reports no current item, which matches an idle player.
        return null
    }


    /**
     * Returns the index of the current media playlist item.
     *
     * <p> it returns the index for the media playlist item being played.
     * If the player is playing an ad, it returns the index for the corresponding media playlist item the player is currently
     * interacting. When the player is idle without any media playlist item, [INDEX_UNSET] is returned.
     */
    @get:Throws(InterruptedException::class)
    val currentMediaPlaylistItemIndex: Int get() {
        // @Throws has no effect for Kotlin callers. Java callers must still catch or declare
        // InterruptedException even though this default never throws it.
        return INDEX_UNSET
    }


    /**
     * Returns the media playlist item at the given index. null if index is invalid
     * @param: index the index of the media playlist item.
     */
    fun getMediaPlaylistItemAt(index: Int): MediaPlaylistItem? {
        // The default treats every index as invalid.
        return null
    }

    /**
     * Set the current media playlist item to a new value.
     *
     * @param mediaPlaylistItem The new [MediaPlaylistItem].
     */

    fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {}




    /**
     * Set the current playing index to change current playing media playlist item index.
     * This function does nothing if the player isn't prepared or has started playing users content
     *
     * @param index the index to set to current index to play.
     */

    fun setCurrentPlayingIndex(index: Int) {}

    /**
     * Returns the number of media playlist items.
     */
    val mediaPlaylistItemCount: Int get() {
        // This count of 0 agrees with the other defaults: getMediaPlaylistItemAt gives null and
        // the next and previous getters give INDEX_UNSET.
        return 0
    }

    /**
     * Returns a list of all MediaPlaylistItems in the player.
     */
    val allMediaPlaylistItems: List<MediaPlaylistItem>? get() {
        // The default returns null rather than an empty list, so callers must handle null.
        return null
    }


    /**
     * Appends a media playlist item.
     */

    fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {}


    /**
     * Inserts a media playlist item at the given index.
     */

    fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {}




    /**
     * Appends a list of media playlist items.
     *
     *
     * Note: Media items must not be duplicated or added multiple times.
     *
     * @param mediaPlaylistItems The new [MediaPlaylistItems](MediaPlaylistItem).
     */
    fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {}


    /**
     * Adds a list of media playlist items at the given index.
     *
     *
     * Note: Media items must not be duplicated or added multiple times.
     *
     * @param index              The index at which to add the media items. If the index is larger than the size of the
     * playlist, the media items are added to the end of the playlist.
     * @param mediaPlaylistItems The new [MediaPlaylistItems](MediaPlaylistItem).
     */
    fun addMediaPlaylistItemsAt(index: Int, mediaPlaylistItems: List<MediaPlaylistItem>) {}


    /**
     * Removes the item at the given index from the playlist.
     */
    fun removeMediaPlaylistItem(index: Int) {}


    /**
     * Removes a range of media items from the playlist.
     *
     * @param fromIndex The index at which to start removing media items.
     * @param toIndex   The index of the first item to be kept (exclusive). If the index is larger than the size of the
     * playlist, media items up to the end of the playlist are removed.
     */
    fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {}


    /**
     * Clears the playlist.
     */
    fun clearMediaPlaylist() {}


    /**
     * Moves an item from one position to another in the playlist.
     *
     * @param currentIndex The current index of the item to move.
     * @param newIndex     The new index of the item. If the new index is larger than the size of the playlist the item
     * is moved to the end of the playlist.
     */
    fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) {}


    /**
     * Replaces the media item at the given index in the playlist.
     *
     *
     * This can be used to update the information about a specific playlist item (e.g. duration, title) without changing
     * the position in the playlist (e.g. to update information for live streams to ensure the current window index is
     * stable even if the duration is not known when the player is prepared).
     *
     * @param index            The index at which to replace the playlist item. If the index is larger than the size of the
     * playlist, the new item is appended to the playlist.
     * @param mediaPlaylistItem The new playlist item.
     */
    fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {}


    /**
     * Returns the index of the next media playlist item to be played, if repeat mode is off.
     * @return the next media playlist item index, or [INDEX_UNSET] if there is no next media playlist item.
     */
    @get:Throws(InterruptedException::class)
    val nextMediaPlaylistItemIndex: Int get() {
        // With no playlist there is never a next item, so the default is INDEX_UNSET.
        return INDEX_UNSET
    }


    /**
     * Returns the index of the previous media playlist item to be played, if repeat mode and shuffle mode are off.
     *
     * @return the previous media playlist item index, or [INDEX_UNSET] if there itemCount is empty or no previous item exists.
     */
    @get:Throws(InterruptedException::class)
    val previousMediaPlaylistItemIndex: Int get() {
        // The default is INDEX_UNSET because the default item count is 0.
        return INDEX_UNSET
    }


    /**
     * Returns whether there is a previous media playlist item available, If repeat mode and shuffle mode are off, This method
     * returns true if itemCount is positive.
     *
     * @return Whether there is a previous media playlist item.
     */
    @Throws(InterruptedException::class)
    fun hasPreviousMediaPlaylistItem(): Boolean {
        // The default is false, which matches the default item count of 0.
        return false
    }


    /**
     * Returns whether there is a next media playlist item available. If repeat mode and shuffle mode are off, this method
     * returns true as long as itemCount is positive.
     *
     * @return Whether there is a next media item.
     */
    @Throws(InterruptedException::class)
    fun hasNextMediaPlaylistItem(): Boolean {
        // The default is false, which agrees with getNextMediaPlaylistItemIndex returning
        // INDEX_UNSET.
        return false
    }


    /**
     * Seeks to the next stream.
     *
     * <p> When the playback for the current MediaPlaylistItem is completed, the player will stop at the current MediaPlaylistItem.
     * This method should be called to instruct the player to continue to play the next MediaPlaylistItem.
     */
    fun seekToNextMediaPlaylistItem() {}


    /**
     * Seeks to the previous stream.
     *
     * <p> When the playback for the current MediaPlaylistItem is completed, the player will stop at the current MediaPlaylistItem.
     * This method should be called to instruct the player to play the previous MediaPlaylistItem.
     */
    fun seekToPreviousMediaPlaylistItem() {}


    /**
     *  Sets whether the current media playlist item should be repeated.
     *
     * @param enableRepeatMode If `true`  indiacates that the player should repeat the current MediaPlaylistItem. if false, then player does not replay current playlist item.
     * @param repeatTimeline When this flag is set to `true`, the player repeats until the timeline (the sequence of MediaPlaylistItems ) is full, aka when the player is in infinite repeat mode. Clearing this flag
     * will disable the infinite repeat mode. This property is only used when `enableRepeatMode` is `true`.
     */
    fun setRepeatMode(enableRepeatMode: Boolean, repeatTimeline: Boolean = true) {}


    /**
     * setShuffleMode to set different shuffle order with different positions for MediaPlaylistItems.
     * if [shuffledIndices] is given, the item at index given by [shuffledIndices]`[`0] will be played first, followed by
     * items [shuffledIndices]`[`1], [shuffledIndices]`[`2], etc. When it is null or empty, Player
     * generates a random shuffle order based on [randomSeed]. <b>Note:</b> [shuffledIndices] needs
     * to have a length equal to {#getMediaPlaylistItemCount()} for the whole playlist to cover all of
     * the [MediaPlaylistItems](MediaPlaylistItem). <b>Note:</b> ShuffleMode only applies to next,
     * previous and auto transition for MediaPlaylistItems. The transition through direct
     * seekTo on different MediaPlaylistItems doesn't affect the original shuffle order. The new
     * seekTo MediaPlaylistItem will then become the new point to range over the shuffle order.
     *
     * @param shuffledIndices shuffled order, must have a length equal to {#getMediaPlaylistItemCount()}
     * @param randomSeed      the seed for randomizing shuffle order
     */
    fun setShuffleMode(enableShuffleMode: Boolean, shuffledIndices: IntArray?, randomSeed: Long? = DEFAULT_RANDOM_SEED) {}


    /**
     * Seeks to a position specified in milliseconds in the specified MediaPlaylistItem.
     *
     * @param mediaItemIndex The index of the MediaPlaylistItem.
     * @param positionMs The seek position in the specified MediaPlaylistItem, or [TIME_UNSET] to seek to the
     * media item's default position.
     */
    fun seekTo(mediaItemIndex: Int, positionMs: Long) {}

}
