/*
 * Turns a timeline position into a thumbnail by choosing the sprite sheet that covers it, making
 * sure that sheet is in the disk image cache, and cropping the matching tile out of it. Sprite
 * addresses come from the endpoint template, with its index token replaced by a 1-based sprite
 * number. On creation it may start a background prefetch whose order depends on the player's start
 * position. While that prefetch runs, cache misses in getThumbnail are queued in pendingHandlers;
 * otherwise they start an on-demand download, and each finished download serves the queued
 * handlers for its sprite. Moving playback to STOPPING or IDLE empties the cache and cancels the
 * shared coroutine scope.
 */
package com.ixletor.vstb7.player.internal.preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.os.Build
import com.ixletor.vstb7.cache.CacheStrategy
import com.ixletor.vstb7.cache.ImageCache
import com.ixletor.vstb7.cache.ImageCache.CacheUsagePolicy
import com.ixletor.vstb7.cache.ImageCache.ImageType
import com.ixletor.vstb7.cache.ImageRetrieveInfo
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.internal.defaultCorePlayerLogger
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.preview.ThumbnailPreviewConfig
import java.net.URL
import java.util.Collections
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.io.readBytes
import kotlin.io.use
import kotlin.math.ceil
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private const val OFFSET = 0xAL

private const val ONE = 0x1L

private const val BIT_DEPTH = 4

internal class ThumbnailPreviewImpl(
    private val appContext: Context,
    private val endpointURL: String,
    private val videoDurationMs: Long,
    private val maxConcurrentThumbnailDownloads: Int,
    thumbnailPreviewConfig: ThumbnailPreviewConfig?,
    private val playerInitialPositionMs: Long
) : ThumbnailPreview {

    /**
     * Set to true inside the prefetch coroutine and back to false when prefetchSprites returns;
     * getThumbnail reads it to choose between queueing a handler and starting a download.
     */
    private var isPrefetching: Boolean = false
    /**
     * Reading playbackState before it has first been assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var internalPlaybackState: PlaybackState
    /**
     * Shared by the prefetch and on-demand downloads; once the playback observer cancels it,
     * coroutines launched on it are cancelled straight away.
     */
    private var coroutineScope: CoroutineScope
    private val logger: Logger = defaultCorePlayerLogger
    /**
     * Callbacks waiting for a sprite, each paired with the position it asked for; they are matched
     * back to a sprite by recomputing the URL from that position.
     */
    private val pendingHandlers = Collections.synchronizedList(mutableListOf<Pair<Long, ((Bitmap?) -> Unit)>>())
    /**
     * URLs whose on-demand download is running, so a second request for the same sprite only
     * queues its handler.
     */
    private val downloadsInProgressTracker = Collections.synchronizedList(mutableListOf<String>())
    /**
     * On-demand download jobs in start order, used to cap how many run at the same time.
     */
    private var downloadingJobs: MutableList<Pair<Job, String>> = Collections.synchronizedList(mutableListOf<Pair<Job, String>>())
    /**
     * Time span covered by one sprite sheet, cells times keyframe spacing; with the defaults this
     * is 10 × 10 × 6000 = 600000 ms.
     */
    private val eachSpriteDurationMs: Long
    private val noOfColumns: Int
    private val noOfRows: Int
    /**
     * Estimated decoded size of a full sheet in KB; here it is only written to the log.
     */
    private val eachSpriteSizeKb: Int
    private val thumbnailHeight: Int
    private val thumbnailWidth: Int
    private val keyframeDurationMs: Long
    private val isPrefetchRequired: Boolean
    private val shouldDeleteFromDiskOnExit: Boolean
    /**
     * Passes THUMBNAIL_PERCENTAGE as both the memory and the disk usage value of the image cache.
     */
    private val imageCacheConfig = object : ImageCache.Config {
        override val vmMemoryUsage: Int? = THUMBNAIL_PERCENTAGE
        override val diskSpaceUsage: Int? = THUMBNAIL_PERCENTAGE
    }

    /**
     * Starts at IDLE, so it fires only on a real change. On STOPPING or IDLE it removes every
     * sprite from the cache, from disk as well when shouldDeleteFromDiskOnExit is set. It then
     * cancels the scope, which ends prefetching and any running downloads.
     */
    private var playbackStateChangeObserver: PlaybackState by Delegates.observable(PlaybackState.IDLE) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            if ((PlaybackState.STOPPING == newValue || PlaybackState.IDLE == newValue)
            ) {
                if (shouldDeleteFromDiskOnExit) {
                    logger.trace { "Removing all sprites from the cache" }
                } else {
                    logger.trace { "Removing sprites only from memory but not disk" }
                }
                spriteCache.removeAll(shouldDeleteFromDiskOnExit)
                coroutineScope.cancel()
            }
        }
    }
    private lateinit var spriteCache: ImageCache
    private var alreadyPrefetchedSprites = false

    init {
        // Catches failures from launched coroutines, such as a failed download, and only logs
        // them; because of the SupervisorJob, one failing child does not cancel its siblings.
        val errorHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                logger.error { "Error occurred in getting thumbnail" }
            }
        }
        coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + errorHandler)
        // A null config falls back to the same defaults for every field.
        noOfColumns = thumbnailPreviewConfig?.noOfColumns ?: DEFAULT_NO_OF_COLUMNS
        noOfRows = thumbnailPreviewConfig?.noOfRows ?: DEFAULT_NO_OF_ROWS
        thumbnailHeight = thumbnailPreviewConfig?.thumbnailHeight ?: DEFAULT_THUMBNAIL_HEIGHT
        thumbnailWidth = thumbnailPreviewConfig?.thumbnailWidth ?: DEFAULT_THUMBNAIL_WIDTH
        keyframeDurationMs = thumbnailPreviewConfig?.keyframeDurationMs ?: DEFAULT_KEYFRAME_DURATION
        isPrefetchRequired = thumbnailPreviewConfig?.isPrefetchRequired ?: true
        shouldDeleteFromDiskOnExit = thumbnailPreviewConfig?.shouldDeleteFromDiskOnExit ?: true
        eachSpriteDurationMs = noOfColumns * noOfRows * keyframeDurationMs
        // With the defaults: 108 × 192 × 100 cells × 4 = 8294400 bytes, and / 1024 = 8100 KB.
        eachSpriteSizeKb = (thumbnailHeight * thumbnailWidth * noOfColumns * noOfRows * 4) / 1024 // 4 bytes per pixel
        // When isRunningUnitTests is set, neither the cache nor the prefetch is created, so
        // spriteCache stays uninitialised.
        if (!isRunningUnitTests) {
            spriteCache = ImageCache.Factory.createImageCache(appContext, imageCacheConfig)
            // In this constructor both flags are still false at this point, so the prefetch starts
            // whenever isPrefetchRequired is set.
            if (isPrefetchRequired && !alreadyPrefetchedSprites && !isPrefetching) {
                alreadyPrefetchedSprites = true
                coroutineScope.launch(Dispatchers.IO) {
                    isPrefetching = true
                    prefetchSprites()
                }
            }
        }
        logger.trace { "Thumbnail preview initialised" }
        logger.trace { "Each sprite needs $eachSpriteSizeKb to be stored" }
    }

    /**
     * Handles a cache miss outside prefetching. The first request for a URL starts a download, and
     * later requests for the same URL only queue their handler. Every queued handler is served by
     * fulfillPendingHandlersForSprite once the sprite is cached.
     */
    private fun downloadAndCacheSprite(positionMs: Long, spriteURL: String, thumbnailHandler: ((Bitmap?) -> Unit)) {
        logger.trace { "Image not found in cache" }
        if (!downloadsInProgressTracker.contains(spriteURL)) {
            downloadsInProgressTracker.add(spriteURL)
            pendingHandlers.add(Pair(positionMs, thumbnailHandler))
            // Completed jobs are pruned first so that only running downloads count against the
            // limit.
            removeCompletedDownloads()
            // At the limit the oldest job is cancelled; handlers queued for its sprite stay in
            // pendingHandlers until another download of that sprite serves them.
            limitConcurrentDownloads()
            val downloadJob = coroutineScope.launch(Dispatchers.IO) {
                withContext(Dispatchers.IO) {
                    val rawData = try {
                        downloadCompressedSprite(spriteURL)
                    } finally {
                        downloadsInProgressTracker.remove(spriteURL)
                    }
                    spriteCache.addImage(spriteURL, CacheStrategy(rawData, CacheUsagePolicy.DISK))
                    fulfillPendingHandlersForSprite(spriteURL)
                }
            }
            synchronized(downloadingJobs) {
                downloadingJobs.add(Pair(downloadJob, spriteURL))
            }
        } else {
            logger.trace { "Sprite download in progress for position $positionMs" }
            pendingHandlers.add(Pair(positionMs, thumbnailHandler))
        }
    }

    /**
     * Reads the whole response body into memory; network errors propagate to the calling coroutine
     * and end up in errorHandler.
     */
    private suspend fun downloadCompressedSprite(spriteURL: String): ByteArray = withContext(Dispatchers.IO) { URL(spriteURL).openStream().use { it.readBytes() } }
    private suspend fun fulfillPendingHandlersForSprite(spriteURL: String) {
        // Handlers run only once the sprite has a disk path. The disk cache lists a sprite only
        // when its background write is complete, so the path is awaited for a while. Every queued
        // handler whose position falls in this sprite receives its own cropped tile.
        val spriteInfo = ImageRetrieveInfo(spriteURL, ImageType.JPEG, CacheUsagePolicy.DISK)
        // Polls every SPRITE_WRITE_POLL_MS (10 ms) for at most SPRITE_WRITE_TIMEOUT_MS (1000 ms),
        // about 100 checks; on timeout the block yields null and the handlers stay queued.
        withTimeoutOrNull(SPRITE_WRITE_TIMEOUT_MS) {
            while (spriteCache.getImagePath(spriteInfo) == null) delay(SPRITE_WRITE_POLL_MS)
            spriteCache.getImagePath(spriteInfo)
        }?.let { filePath ->
            val matchedHandlers = mutableListOf<Pair<Long, ((Bitmap?) -> Unit)>>()
            // Matches are moved out while the list lock is held and are invoked after it is
            // released, so a slow handler or one that queues a new request does not hold the lock.
            synchronized(pendingHandlers) {
                pendingHandlers.listIterator().apply {
                    while (hasNext()) {
                        val handler = next()
                        val returnedURL = getSpriteURLByTimelinePosition(handler.first)
                        if (returnedURL == spriteURL) {
                            remove()
                            matchedHandlers.add(handler)
                        }
                    }
                }
            }
            matchedHandlers.forEach { handler ->
                val bitmap = getThumbnailFromSprite(filePath, handler.first)
                logger.trace { "Fulfilling pending handler for position ${handler.first}" }
                handler.second.invoke(bitmap)
            }
        }
    }

    /**
     * For sprite 3, every occurrence of INDEX_TOKEN in the template becomes 3.
     */
    private fun getSpriteURLBySpriteNumber(spriteNumber: Long) = endpointURL.replace(INDEX_TOKEN, "$spriteNumber")

    /**
     * With the defaults, position 650000 gives 650000 / 600000 = 1, plus 1, so sprite 2. The very
     * end of a 1200000 ms video becomes 1199990 and falls in sprite 2 instead of a nonexistent
     * sprite 3.
     */
    private fun getSpriteURLByTimelinePosition(positionMs: Long) = endpointURL.replace(INDEX_TOKEN, "${((if (positionMs == videoDurationMs) positionMs - 10L else positionMs) / eachSpriteDurationMs) + 1L}")

    /**
     * Crops one tile from a cached sprite file. The result is null when the coroutine is no longer
     * active, when the heap looks too small, or when decoding throws.
     */
    private suspend fun getThumbnailFromSprite(spritePath: String, positionMs: Long): Bitmap? {
        return if (coroutineContext.isActive) {
            // A tile needs 192 × 108 × 4 / 1024 = 81 KB with the default size.
            if (hasEnoughMemory(thumbnailHeight * thumbnailWidth * 4 / 1024)) {
                try {
                    val returnThumbnailDimensionRect =
                        Rect().apply {
                            // Position 725000 with the defaults gives left 0 and top 216, so the
                            // rectangle is (0, 216, 192, 324).
                            left = getSpritePositionX(positionMs)
                            top = getSpritePositionY(positionMs)
                            right = left + thumbnailWidth
                            bottom = top + thumbnailHeight
                        }
                    val decoder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        BitmapRegionDecoder.newInstance(spritePath)!!
                    } else { // deprecated constructor for Android older than S
                        // isShareable: If this is true, the returned BitmapRegionDecoder shares a reference to the input data inputStream, (and thus retains any buffers holding onto the data), the input data must be immutable. This decoder is not thread-safe, however the decoded bitmap is independent (hence not shared) and can be used from any thread.
                        BitmapRegionDecoder.newInstance(spritePath, false)!!
                    }
                    val bitmap = try {
                        decoder.decodeRegion(returnThumbnailDimensionRect, null) // second argument is options, if you want to specify some extra properties of the decoded bitmap
                    } finally {
                        // The decoder is recycled whether or not decodeRegion succeeds; the
                        // returned bitmap does not depend on it.
                        decoder.recycle()
                    }
                    bitmap
                } catch (e: Exception) {
                    logger.trace { "Error occurred in cropping image file for position $positionMs : $e" }
                    null
                }
            } else {
                logger.trace { "Memory not sufficient to decode the image for position $positionMs" }
                null
            }
        } else {
            null
        }
    }

    /**
     * Estimates free heap in KB as maxMemory minus used memory (total minus free); the requested
     * size must be strictly smaller than that estimate.
     */
    private fun hasEnoughMemory(requiredSizeInKb: Int): Boolean {
        val runtime = Runtime.getRuntime()
        val usedMem = ((runtime.totalMemory() - runtime.freeMemory()) / 1024).toInt()
        val avlMem = (runtime.maxMemory() / 1024 - usedMem).toInt()
        logger.trace { "Maximum available memory: $avlMem" }
        logger.trace { "Required memory: $requiredSizeInKb" }
        return requiredSizeInKb < avlMem
    }

    /**
     * Only checks whether the cache returns an image for the sprite's URL under the DISK policy.
     */
    private fun isAlreadyInDiskCache(spriteNumber: Long): Boolean {
        val spriteUrl = getSpriteURLBySpriteNumber(spriteNumber)
        return spriteCache.getImage(ImageRetrieveInfo(spriteUrl, ImageType.JPEG, CacheUsagePolicy.DISK)) != null
    }

    /**
     * Caps running on-demand downloads at maxConcurrentThumbnailDownloads by cancelling and
     * dropping the oldest job, making room for the one about to start.
     */
    private fun limitConcurrentDownloads() {
        synchronized(downloadingJobs) {
            if (downloadingJobs.size >= maxConcurrentThumbnailDownloads) {
                // Stop the first job
                downloadingJobs[0].first.cancel()
                downloadingJobs.removeAt(0)
            }
        }
    }

    /**
     * Walks the order two sprites at a time, skipping sprites already on disk and waiting for both
     * downloads before moving on. For [2, 3, 1] the pairs are (2, 3) and then (1); an empty order
     * does nothing.
     */
    private suspend fun prefetchDynamically(order: List<Long>) {
        var batch = 1
        (0..order.lastIndex step 2).lastOrNull()?.let { lastBatchIndex ->
            var index = 0
            order.run {
                while (true) {
                    val downloadJobs = mutableListOf<Job>()
                    if (isAlreadyInDiskCache(order[index])) {
                        logger.trace { "Sprite ${order[index]} already in disk cache" }
                    } else {
                        downloadJobs.add(returnDownloadJob(order[index]))
                    }
                    if ((index + 1 < order.size)) {
                        if (isAlreadyInDiskCache(order[index + 1])) {
                            logger.trace { "Sprite ${order[index + 1]} already in disk cache" }
                        } else {
                            downloadJobs.add(returnDownloadJob(order[index + 1]))
                        }
                    }
                    downloadJobs.joinAll()
                    logger.trace { "Batch $batch finished downloading" }
                    // lastBatchIndex is the last even index, so a list of odd length ends with a
                    // single sprite.
                    if (index != lastBatchIndex) {
                        index += 2
                        batch++
                    } else {
                        break
                    }
                }
            }
        }
    }

    /**
     * Downloads sprites 1..numberOfSprites in batches of maxConcurrentThumbnailDownloads, waiting
     * for each batch to finish; it counts down from the last sprite when downloadFromLastImage is
     * set. For 10 sprites and 4 at a time, the backward batches are 10–7, 6–3 and 2–1. When the
     * count divides evenly, the final batch is empty.
     */
    private suspend fun prefetchSequentially(numberOfSprites: Long, downloadFromLastImage: Boolean = false) {
        if (downloadFromLastImage) {
            var batch = 0L
            (0..(numberOfSprites / maxConcurrentThumbnailDownloads)).lastOrNull()?.let { lastBatchIndex ->
                var index = numberOfSprites
                while (true) {
                    val downloadJobs = mutableListOf<Job>()
                    (0 until maxConcurrentThumbnailDownloads).forEach {
                        // Indices below 1 are skipped but still counted, which pads the last
                        // backward batch.
                        if (index >= 1L) {
                            if (isAlreadyInDiskCache(index)) {
                                logger.trace { "Sprite $index already in disk cache" }
                            } else {
                                downloadJobs.add(returnDownloadJob(index))
                            }
                        }
                        index--
                    }.also {
                        downloadJobs.joinAll()
                        logger.trace { "Batch $batch finished downloading" }
                        if (batch != lastBatchIndex) {
                            batch++
                        } else {
                            return
                        }
                    }
                }
            }
        } else {
            var batch = 0L
            (0..(numberOfSprites / maxConcurrentThumbnailDownloads)).lastOrNull()?.let { lastBatchIndex ->
                var index = 1L
                while (true) {
                    val downloadJobs = mutableListOf<Job>()
                    (0 until maxConcurrentThumbnailDownloads).forEach {
                        // Indices beyond numberOfSprites are skipped but still counted, which pads
                        // the last forward batch.
                        if (index <= numberOfSprites) {
                            if (isAlreadyInDiskCache(index)) {
                                logger.trace { "Sprite $index already in disk cache" }
                            } else {
                                downloadJobs.add(returnDownloadJob(index))
                            }
                        }
                        index++
                    }.also {
                        downloadJobs.joinAll()
                        logger.trace { "Batch $batch finished downloading" }
                        if (batch != lastBatchIndex) {
                            batch++
                        } else {
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks a prefetch strategy from the sprite that holds the start position. With the defaults
     * and a 1500000 ms video there are ceil(2.5) = 3 sprites. A start of 0 prefetches forwards, a
     * start of 1300000 falls in sprite 3 and prefetches backwards, and a start of 700000 uses the
     * dynamic order [2, 3, 1].
     */
    private suspend fun prefetchSprites() {
        val numberOfSprites = ceil(videoDurationMs.toFloat() / eachSpriteDurationMs).toLong()
        val firstSpriteNumber = playerInitialPositionMs / eachSpriteDurationMs + 1L
        if (firstSpriteNumber == 1L) {
            prefetchSequentially(numberOfSprites)
        } else if (firstSpriteNumber == numberOfSprites) {
            prefetchSequentially(numberOfSprites, downloadFromLastImage = true)
        } else {
            getDynamicPrefetchingOrder(playerInitialPositionMs, numberOfSprites, eachSpriteDurationMs).let {
                prefetchDynamically(it)
            }
        }
        logger.trace { "Prefetching sprites for thumbnail preview complete" }
        alreadyPrefetchedSprites = true
        isPrefetching = false
    }

    private fun removeCompletedDownloads() {
        downloadingJobs.removeAll {
            it.first.isCompleted
        }
    }

    /**
     * Prefetch download of one sprite; once the cache accepts it, handlers queued while
     * prefetching are served from it.
     */
    private fun returnDownloadJob(spriteNumber: Long): Job {
        val spriteUrl = getSpriteURLBySpriteNumber(spriteNumber)
        return coroutineScope.launch(Dispatchers.IO) {
            val rawImageData: ByteArray = downloadCompressedSprite(spriteUrl)
            logger.trace { "Downloading sprite $spriteUrl" }
            if (spriteCache.addImage(spriteUrl, CacheStrategy(rawImageData, CacheUsagePolicy.DISK))) {
                fulfillPendingHandlersForSprite(spriteUrl)
                logger.trace { "Added sprite $spriteNumber to cache" }
            } else {
                logger.error { "No image added to cache" }
            }
        }
    }

    /**
     * Builds an order that starts at the current sprite and alternates one step forwards and one
     * step backwards, wrapping at either end. Current sprite 4 of 5 gives [4, 5, 3, 1, 2]. It
     * stops at numberOfSprites entries, or a single entry when there is at most one sprite.
     */
    internal fun getDynamicPrefetchingOrder(playerInitialPosition: Long, numberOfSprites: Long, eachSpriteDuration: Long): List<Long> {
        val currentSpriteNumber = (playerInitialPosition / eachSpriteDuration) + 1L
        return mutableListOf(currentSpriteNumber).apply {
            var incrementIndex = 1L
            var decrementIndex = 1L
            var largerNumberMoreThanNeeded = false
            var smallerNumberMoreThanNeeded = false
            while (size < numberOfSprites.toInt()) {
                val increment = (currentSpriteNumber + incrementIndex)
                if (!largerNumberMoreThanNeeded && increment <= numberOfSprites) {
                    add(increment)
                } else {
                    // Past the last sprite: continue from the first one
                    if (!largerNumberMoreThanNeeded) {
                        largerNumberMoreThanNeeded = true
                        incrementIndex = 1L
                    }
                    add(incrementIndex)
                }
                if (size >= numberOfSprites.toInt()) {
                    break
                }
                val decrement = (currentSpriteNumber - decrementIndex)
                if (!smallerNumberMoreThanNeeded && decrement > 0L) {
                    add(decrement)
                } else {
                    // Before the first sprite: continue from the last one
                    if (!smallerNumberMoreThanNeeded) {
                        smallerNumberMoreThanNeeded = true
                        decrementIndex = 0L
                    }
                    add(numberOfSprites - decrementIndex)
                }
                incrementIndex++
                decrementIndex++
            }
        }
    }

    /**
     * Every assignment also goes through the observable property, which is where cache clearing
     * and scope cancellation happen.
     */
    override var playbackState: PlaybackState
        get() = internalPlaybackState
        set(value) {
            internalPlaybackState = value
            playbackStateChangeObserver = value
        }

    /**
     * The cycles subtraction reduces the position to an offset inside its own sprite. For 650000
     * with the defaults: 108 keyframes, 1 cycle, (650000 − 600000) / 6000 = 8, so column 8 and x =
     * 1536.
     */
    internal fun getSpritePositionX(positionMs: Long): Int {
        var playerCurrentPositionMs = positionMs
        if (playerCurrentPositionMs == videoDurationMs) playerCurrentPositionMs -= 10L
        val totalKeyframeCount = playerCurrentPositionMs / keyframeDurationMs
        val cycles = (totalKeyframeCount / noOfColumns / noOfRows).toInt()
        val adjustment = cycles * eachSpriteDurationMs
        val numberOfKeyframesBefore = ((playerCurrentPositionMs - adjustment) / keyframeDurationMs).toInt()
        val positionX = numberOfKeyframesBefore.rem(noOfColumns)
        return thumbnailWidth * positionX
    }

    /**
     * Same reduction as getSpritePositionX, but the in-sprite keyframe index is divided by the
     * column count: 8 gives row 0, and 20 gives row 2, so y = 216.
     */
    internal fun getSpritePositionY(positionMs: Long): Int {
        var playerCurrentPositionMs = positionMs
        if (playerCurrentPositionMs == videoDurationMs) playerCurrentPositionMs -= 10L
        val totalKeyframeCount = playerCurrentPositionMs / keyframeDurationMs
        val cycles = (totalKeyframeCount / noOfColumns / noOfRows).toInt()
        val adjustment = cycles * eachSpriteDurationMs
        val numberOfKeyframesBefore = ((playerCurrentPositionMs - adjustment) / keyframeDurationMs).toInt()
        val positionY = numberOfKeyframesBefore/noOfColumns
        return thumbnailHeight * positionY
    }


    /**
     * On a cache hit the tile is cropped at once on the calling coroutine. On a miss the handler
     * is either queued for the running prefetch or starts an on-demand download. Each step
     * rechecks isActive, so a cancelled caller gets no callback.
     */
    override suspend fun getThumbnail(positionMs: Long, thumbnailHandler: ((Bitmap?) -> Unit)) {
        // Snaps the position down to its keyframe: 650000 becomes 650000 − 2000 = 648000.
        val truncatedPosition = positionMs - positionMs % keyframeDurationMs
        val spriteURL = getSpriteURLByTimelinePosition(truncatedPosition)
        if (coroutineContext.isActive) {
            spriteCache.getImagePath(ImageRetrieveInfo(spriteURL, ImageType.JPEG, CacheUsagePolicy.DISK))?.let { spritePath ->
                if (coroutineContext.isActive) {
                    logger.trace { "Getting jpeg image from disk cache" }
                    val thumbnailBitmap = getThumbnailFromSprite(spritePath, positionMs)
                    thumbnailHandler(thumbnailBitmap)
                }
            } ?: run {
                if (coroutineContext.isActive) {
                    if (!isPrefetching) {
                        downloadAndCacheSprite(positionMs, spriteURL, thumbnailHandler)
                    } else {
                        logger.trace { "Prefetching in progress" }
                        pendingHandlers.add(Pair(positionMs, thumbnailHandler))
                    }
                }
            }
        }
    }

    companion object {
        private const val INDEX_TOKEN = "~index~"
        private const val THUMBNAIL_PERCENTAGE = 50
        private const val DEFAULT_THUMBNAIL_WIDTH = 192
        private const val DEFAULT_THUMBNAIL_HEIGHT = 108
        private const val DEFAULT_NO_OF_COLUMNS = 10
        private const val DEFAULT_NO_OF_ROWS = 10
        private const val DEFAULT_KEYFRAME_DURATION = 6000L
        private const val SPRITE_WRITE_TIMEOUT_MS = 1_000L
        private const val SPRITE_WRITE_POLL_MS = 10L
        /**
         * Set by tests before construction to skip creating the cache and the prefetch.
         */
        var isRunningUnitTests = false
    }
}
