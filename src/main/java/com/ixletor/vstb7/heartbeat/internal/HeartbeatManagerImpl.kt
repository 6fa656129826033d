/*
 * Ties a stream-concurrency record and a repeating heartbeat to the life of one player. In init it
 * turns the ISO-8601 times in the three live data objects into (text, epoch) pairs and builds the
 * live helpers. It then registers preload, state-change and heartbeat steps and an end-of-stream
 * listener on the player. State changes queue delete or insert calls in a deque guarded by a
 * mutex. Each heartbeat step runs one queued call, and stopping the heartbeat flushes the rest.
 * The heartbeat runs on a HandlerThread whose Handler reschedules itself and writes server
 * responses back into the shared stream and program data.
 */
package com.ixletor.vstb7.heartbeat.internal

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.HeartbeatFactory
import com.ixletor.vstb7.heartbeat.HeartbeatManager
import com.ixletor.vstb7.heartbeat.HeartbeatService
import com.ixletor.vstb7.heartbeat.StreamConcurrencyService
import com.ixletor.vstb7.heartbeat.internal.action.BlackoutActionHandler
import com.ixletor.vstb7.heartbeat.internal.action.HeartbeatActionHandler
import com.ixletor.vstb7.heartbeat.internal.live.ProgramBoundaryCheckerImpl
import com.ixletor.vstb7.heartbeat.internal.live.event.overflow.OverflowEventHandler
import com.ixletor.vstb7.heartbeat.internal.live.event.regular.RegularEventHandler
import com.ixletor.vstb7.heartbeat.internal.live.model.InternalProgramInfo
import com.ixletor.vstb7.heartbeat.internal.live.model.Live360DegreeStreamData
import com.ixletor.vstb7.heartbeat.internal.live.model.LiveStreamData
import com.ixletor.vstb7.heartbeat.internal.live.programswitch.LiveProgramSwitchHandler
import com.ixletor.vstb7.heartbeat.internal.live.threesixtydegree.Live360DegreeStreamHandler
import com.ixletor.vstb7.heartbeat.internal.model.LiveEventFinalizerID
import com.ixletor.vstb7.heartbeat.model.HeartbeatResponse
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.util.iso8601UTCDateToEpochTime
import java.lang.ref.WeakReference
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps and changes the three data objects it is given in place: init and heartbeat responses
 * rewrite their time, id and blackout fields, so any other holder of those objects sees the new
 * values.
 */
internal class HeartbeatManagerImpl(
    internal val context: HeartbeatManagerContext,
    override var heartbeatToken: String,
    override val player: ComposablePlayer,
    private val liveStreamData: LiveStreamData,
    private val internalProgramInfo: InternalProgramInfo,
    private val live360DegreeStreamData: Live360DegreeStreamData
) : HeartbeatManager {

    /**
     * Created on the heartbeat thread in onLooperPrepared, not here. stopHeartbeatSync clears it
     * together with the thread.
     */
    private var heartbeatSyncHandler: HeartbeatSyncHandler? = null
    /**
     * Its isAlive state is what isHeartbeatSyncStarted reports, so a null or finished thread lets
     * STARTED start a new one.
     */
    private var heartbeatSyncHandlerThread: HeartbeatSyncHandlerThread? = null
    /**
     * Only ever set to true in single-stream mode. It stays true from the moment a delete is
     * marked pending until the delete's result is collected. While it is true, STARTED defers its
     * put through isStreamPutInQueue.
     */
    internal var isStreamDeleteInProgress: Boolean = false
    /**
     * SupervisorJob keeps one failed launched call from cancelling the other children of this
     * scope.
     */
    private var internalCoroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal var isPlaybackStateChanged = false
    private val mutex = Mutex()

    /**
     * If the current scope's job is no longer active, a fresh IO scope replaces it, so later
     * launches and withContext calls never run against a finished job.
     */
    private val coroutineScope: CoroutineScope
        get() {
            if (!internalCoroutineScope.isActive) {
                internalCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            }

            return internalCoroutineScope
        }

    /**
     * When true, deleteStreamRecordOnPlaybackInactive returns at once and PAUSED does not mark a
     * delete as pending, so the record is never deleted.
     */
    override var multiStreamMode = context.heartbeatConfiguration.multiStreamMode
    /**
     * A missing setting counts as false. It only matters when primaryContentId is null, where it
     * picks which putStream overload insertStreamRecord calls.
     */
    private val trackViewersCount = context.heartbeatConfiguration.trackViewersCount ?: false

    // Flags whether the last assigned playback state differs from the previous one
    private var playbackStateChangeObserver by Delegates.observable(PlaybackState.IDLE) { _, oldValue, newValue ->
        isPlaybackStateChanged = oldValue != newValue
    }
    /**
     * Null when no endpoint URL is configured. Every insert and delete path reaches the service
     * through ?.let, so they all do nothing in that case.
     */
    override var streamConcurrencyService: StreamConcurrencyService? = context.heartbeatConfiguration.streamConcurrencyEndPointURL?.let { HeartbeatFactory.createStreamConcurrencyService(it, context.platformAuthorizer) }
    /**
     * The state-change step adds at the front and the heartbeat step removes from the back, so
     * each heartbeat runs the oldest call first. Example: a delete added, then an insert, gives
     * [insert, delete], and the next heartbeat runs the delete.
     */
    private val streamConcurrencyCallProcessor = ArrayDeque<(suspend () -> Unit)>()
    /**
     * Starts true. A successful insert sets it to true, and a successful delete sets it to false.
     * STARTED only queues an insert while it is false, and stop paths only delete while it is
     * true, which keeps deletes and inserts alternating.
     */
    internal var isStreamConcurrencyDeletedRecordNext = true
    /**
     * Set by STARTED while a delete is pending. The delete's collector clears it and then inserts
     * directly, so the put follows the delete rather than racing it.
     */
    internal var isStreamPutInQueue = false

    /**
     * Built from the context's ids, endpoint, authorizer and headers. The heartbeat loop reaches
     * it through the manager.
     */
    override var heartbeatService: HeartbeatService? = HeartbeatFactory.createHeartbeatService(
        context.contentId,
        context.deviceId,
        context.heartbeatConfiguration.heartbeatEndPointURL,
        context.platformAuthorizer,
        context.headers,
        catalogType = context.catalogType,
        primaryContentId = context.primaryContentId
    )

    /**
     * The delete is launched and not awaited, so stopHeartbeatSync runs right away, while the
     * delete may still be in flight.
     */
    private val internalPlayerListener = object : Player.Listener {
        override fun onStreamEnded() {
            context.logger.trace { "Stopping heartbeat on playback ended" }
            if (isStreamConcurrencyDeletedRecordNext) {
                coroutineScope.launch {
                    deleteStreamRecordOnPlaybackInactive()
                }
            }
            stopHeartbeatSync()
        }
    }

    /**
     * Launches the insert and returns before putStream completes. A failed put later aborts the
     * player from inside insertStreamRecord.
     */
    private val preLoadStep: suspend () -> Unit = {
        coroutineScope.launch {
            insertStreamRecordOnPlaybackActive()
        }
    }

    /**
     * Assigning the current state to the observed property updates isPlaybackStateChanged first,
     * so reporting the same state twice in a row does nothing.
     */
    private val playerStateChangeStep: suspend () -> Unit = {
        playbackStateChangeObserver = player.playbackState
        if (isPlaybackStateChanged) {
            when (player.playbackState) {
                // Here the delete is awaited inline rather than queued. It is skipped when a
                // delete is already pending, so a PAUSED delete is not repeated.
                PlaybackState.IDLE, PlaybackState.STOPPING -> {
                    if (isStreamConcurrencyDeletedRecordNext && !isStreamDeleteInProgress) {
                        deleteStreamRecordOnPlaybackInactive()
                    }
                    stopHeartbeatSync()
                    context.logger.trace { "Stopping heartbeat on playback ${player.playbackState}" }
                }
                // The queued delete does not wait for a heartbeat: stopHeartbeatSync, called just
                // below, flushes the deque and so runs it.
                PlaybackState.PAUSED -> {
                    if (isStreamConcurrencyDeletedRecordNext) {
                        mutex.withLock {
                            // Marked pending now so a STARTED before the flush defers its put.
                            if (!multiStreamMode) isStreamDeleteInProgress = true
                            streamConcurrencyCallProcessor.addFirst { deleteStreamRecordOnPlaybackInactive() }
                        }
                    }
                    stopHeartbeatSync()
                    context.logger.trace { "Stopping heartbeat on playback ${player.playbackState}" }
                }
                // If a delete is still pending, the put is deferred. If the last record was
                // deleted, an insert is queued for the next heartbeat. Otherwise the record is
                // assumed to exist already and no call is queued.
                PlaybackState.STARTED -> {
                    if (isStreamDeleteInProgress) {
                        // the record is put again once the pending delete has finished
                        isStreamPutInQueue = true
                    } else if (!isStreamConcurrencyDeletedRecordNext) {
                        mutex.withLock {
                            streamConcurrencyCallProcessor.addFirst { insertStreamRecordOnPlaybackActive() }
                        }
                    }
                    // Starting under the mutex means the check and the start happen together with
                    // respect to other locked sections.
                    if (!isHeartbeatSyncStarted) {
                        mutex.withLock {
                            startHeartbeatSync(player)
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Runs on each player heartbeat: live timeline checks, then at most one queued concurrency
     * call, then the program boundary checker is given the playhead time.
     */
    private val heartbeatStep: suspend () -> Unit = {
        checkForStreamTimelineEvents()
        mutex.withLock {
            processStreamConcurrencyCalls()
        }
        programBoundaryCheckerImpl?.updatePlayheadPosition(player.currentEpochTimeMs)
    }

    private var live360DegreeStreamHandler: Live360DegreeStreamHandler? = null
    private var liveProgramSwitchHandler: LiveProgramSwitchHandler? = null
    private var programBoundaryCheckerImpl: ProgramBoundaryCheckerImpl? = null

    init {
        context.logger.trace { "Initializing Heartbeat Manager" }
        // Must run before the helpers below are built, so they and the boundary checker see epoch
        // values rather than raw text.
        sanitizeHeartbeatManagerState()
        if (Live360DegreeStreamHandler.assertValid360DegreeStreamData(live360DegreeStreamData, context.logger)) {
            live360DegreeStreamHandler = Live360DegreeStreamHandler()
        }
        liveProgramSwitchHandler = LiveProgramSwitchHandler(context.logger)
        // The boundary checker exists only when a program start time text is present. It gets a
        // copy, and heartbeat responses later update it through updateProgramInfo.
        if (internalProgramInfo.programStartTime?.first != null) {
            programBoundaryCheckerImpl = ProgramBoundaryCheckerImpl(internalProgramInfo.copy()) { programInfo ->
                player.send(StreamTimelineEvent.LIVE_PROGRAM_START, Action.NONE, programInfo)
            }
        }
        // The steps are wrapped in lambdas that call the suspend properties, so the player runs
        // this manager's steps at its own preload, state-change and heartbeat points.
        player.addPreLoadStep { preLoadStep() }
        player.addStateChangeStep { playerStateChangeStep() }
        player.addHeartBeatStep { heartbeatStep() }
        player.addListener(internalPlayerListener)
    }

    /**
     * Does nothing for non-live playback. 360 handling always runs first. A null eventType is
     * treated as a channel program, and unknown types only get the 360 check.
     */
    private fun checkForStreamTimelineEvents() {
        if (player.isLive) {
            handle360DegreeStream()
            when (liveStreamData.eventType) {
                "overflow" -> handleOverflowLiveEvent()
                "regular" -> handleRegularLiveEvent()
                null -> handleChannelProgramEnd()
                else -> {}
            }
        }
    }

    /**
     * Cold flow: nothing is sent until it is collected, and each collection makes one deleteStream
     * call and emits its single result.
     */
    private fun deleteStreamRecord(
        streamConcurrencyService: StreamConcurrencyService
    ): Flow<Result<Unit, Error>> {
        return flow<Result<Unit, Error>> {
            emit(withContext(coroutineScope.coroutineContext) {
                streamConcurrencyService.deleteStream(context.deviceId)
            })
        }.flowOn(Dispatchers.IO)
    }

    /**
     * After collection, a failed delete leaves isStreamConcurrencyDeletedRecordNext true, so the
     * next stop tries the delete again. A deferred put still runs after a failed delete.
     */
    internal suspend fun deleteStreamRecordOnPlaybackInactive() {
        if (!multiStreamMode) {
            isStreamDeleteInProgress = true
            streamConcurrencyService?.let { streamConcurrencyService ->
                withContext(coroutineScope.coroutineContext) {
                    deleteStreamRecord(streamConcurrencyService).collect { result ->
                        isStreamDeleteInProgress = false
                        if (result !is Result.Failure) {
                            isStreamConcurrencyDeletedRecordNext = false
                        }
                        if (isStreamPutInQueue) {
                            isStreamPutInQueue = false
                            insertStreamRecord(streamConcurrencyService)
                        }
                    }
                }
            }
        }
    }

    /**
     * The handler reports availability through the callback, which is mapped to the
     * LIVE_360_AVAILABLE or LIVE_360_UNAVAILABLE timeline event.
     */
    private fun handle360DegreeStream() {
        live360DegreeStreamHandler?.handleStream(
                playerCurrentEpochTimeMs = player.currentEpochTimeMs,
                streamData = live360DegreeStreamData,
                logger = context.logger
        ) { isAvailable ->
            if (isAvailable) {
                player.send(StreamTimelineEvent.LIVE_360_AVAILABLE, Action.NONE)
            } else {
                player.send(StreamTimelineEvent.LIVE_360_UNAVAILABLE, Action.NONE)
            }
        }
    }

    /**
     * When stopPlayback is set, the player is stopped before the LIVE_PROGRAM_END event goes out.
     * Finalizer ids other than the two program-end ones send nothing.
     */
    private fun handleChannelProgramEnd() {
        liveProgramSwitchHandler?.handleProgramSwitch(
            playerCurrentEpochTimeMs = player.currentEpochTimeMs,
            streamData = liveStreamData,
            heartbeatConfiguration = context.heartbeatConfiguration
        ) { finalizerId, stopPlayback ->
            if (stopPlayback) {
                player.stop()
            }

            when(finalizerId) {
                LiveEventFinalizerID.PROGRAM_END_ACTION_START_PLAYBACK -> {
                    player.send(StreamTimelineEvent.LIVE_PROGRAM_END, Action.START_PLAYBACK)
                }
                LiveEventFinalizerID.PROGRAM_END_ACTION_NONE -> {
                    player.send(StreamTimelineEvent.LIVE_PROGRAM_END, Action.NONE)
                }
                else -> {}
            }
        }
    }

    /**
     * Only OVERFLOW_EVENT_END_ACTION_NONE stops the player here. The other branches leave the
     * action to whoever receives the event.
     */
    private fun handleOverflowLiveEvent() {
        OverflowEventHandler.handleEvent(
            playerCurrentEpochTimeMs = player.currentEpochTimeMs,
            streamData = liveStreamData,
            heartbeatConfiguration = context.heartbeatConfiguration,
            logger = context.logger
        ) { finalizerId ->
            when(finalizerId) {
                LiveEventFinalizerID.EVENT_START_ACTION_START_PLAYBACK -> {
                    player.send(StreamTimelineEvent.LIVE_EVENT_START, Action.START_PLAYBACK)
                }
                LiveEventFinalizerID.EVENT_END_ACTION_STOP_PLAYBACK -> {
                    player.send(StreamTimelineEvent.LIVE_EVENT_END, Action.STOP_PLAYBACK)
                }
                LiveEventFinalizerID.OVERFLOW_EVENT_END_ACTION_NONE -> {
                    player.stop()
                    player.send(StreamTimelineEvent.OVERFLOW_EVENT_END, Action.NONE)
                }
                LiveEventFinalizerID.OVERFLOW_EVENT_END_ACTION_STOP_PLAYBACK -> {
                    player.send(StreamTimelineEvent.OVERFLOW_EVENT_END, Action.STOP_PLAYBACK)
                }
                else -> {}
            }
        }
    }

    /**
     * EVENT_END_ACTION_NONE stops the player before sending the event, while STOP_PLAYBACK only
     * sends the action. Other ids are ignored.
     */
    private fun handleRegularLiveEvent() {
        RegularEventHandler.handleEvent(
            playerCurrentEpochTimeMs = player.currentEpochTimeMs,
            streamData = liveStreamData,
            heartbeatConfiguration = context.heartbeatConfiguration,
            logger = context.logger
        ) { finalizerId ->
            when(finalizerId) {
                LiveEventFinalizerID.EVENT_END_ACTION_STOP_PLAYBACK -> {
                    player.send(StreamTimelineEvent.LIVE_EVENT_END, Action.STOP_PLAYBACK)
                }
                LiveEventFinalizerID.EVENT_END_ACTION_NONE -> {
                    player.stop()
                    player.send(StreamTimelineEvent.LIVE_EVENT_END, Action.NONE)
                }
                else -> {}
            }
        }
    }

    /**
     * Overload choice: if primaryContentId is set, the full form is used. Otherwise, when
     * trackViewersCount is false only the device and token are sent, and when it is true the
     * contentId is added. The current heartbeatToken is used each time.
     */
    internal suspend fun insertStreamRecord(streamConcurrencyService: StreamConcurrencyService): Result<Unit, Error> {
        val result = context.primaryContentId?.let { programAssetId ->
            streamConcurrencyService.putStream(
                deviceId = context.deviceId,
                contentId = context.contentId,
                primaryContentId = programAssetId,
                catalogType = context.catalogType,
                heartbeatToken = heartbeatToken
            )
        } ?: if (!trackViewersCount) {
            streamConcurrencyService.putStream(
                deviceId = context.deviceId,
                heartbeatToken = heartbeatToken
            )
        } else {
            streamConcurrencyService.putStream(
                deviceId = context.deviceId,
                contentId = context.contentId,
                heartbeatToken = heartbeatToken
            )
        }

        // A failed put aborts the player and leaves isStreamConcurrencyDeletedRecordNext
        // unchanged, so a later stop will not delete a record that was never written.
        if (result is Result.Failure) {
            context.logger.trace {
                "Failed to insert stream record in preload step: ${result.value}"
            }

            player.abort(Error.create(
                4194828,
                "Aborted player load because of failure when inserting " +
                        "stream record for ${context.deviceId}"))
            return result
        }

        context.logger.trace { "Heartbeat stream record inserted when playback state ${player.playbackState}" }
        isStreamConcurrencyDeletedRecordNext = true
        return result
    }

    /**
     * Does nothing when no concurrency service exists. The put runs in the manager scope's
     * context.
     */
    internal suspend fun insertStreamRecordOnPlaybackActive() {
        streamConcurrencyService?.let { streamConcurrencyService ->
            withContext(coroutineScope.coroutineContext) {
                insertStreamRecord(streamConcurrencyService)
            }
        }
    }

    /**
     * True only while the heartbeat HandlerThread exists and has not exited.
     */
    private val isHeartbeatSyncStarted: Boolean
        get() = heartbeatSyncHandlerThread?.isAlive == true

    /**
     * Runs every queued call front to back, logging each one that throws so the rest still run,
     * then empties the deque. The queued calls do not take the mutex themselves, so running them
     * while holding it cannot deadlock.
     */
    private fun maybeFlushRemainingStreamConcurrencyCalls() {
        coroutineScope.launch {
            mutex.withLock {
                if (streamConcurrencyCallProcessor.isNotEmpty()) {
                    val callProcessor = streamConcurrencyCallProcessor.toList()
                    callProcessor.forEach {
                        try {
                            it.invoke()
                        } catch (err: Throwable) {
                            context.logger.error(exception = err) {
                                "maybeFlushRemainingStreamConcurrencyCalls failed: $err"
                            }
                        }
                    }
                }

                streamConcurrencyCallProcessor.clear()
                context.logger.trace { "StreamConcurrencyCallProcessor state is sanitized" }
            }
        }
    }

    /**
     * Takes at most one call from the back, returning null when the deque is empty. The call is
     * launched rather than awaited, so the heartbeat step does not wait on the network.
     */
    private fun processStreamConcurrencyCalls() {
        val streamConcurrencyCall = try {
            streamConcurrencyCallProcessor.removeLastOrNull()
        } catch (exception: Exception) {
            context.logger.error { "processStreamConcurrencyCalls exception: $exception" }
            null
        }

        if (streamConcurrencyCall != null) {
            coroutineScope.launch {
                streamConcurrencyCall.invoke()
            }
        }
    }

    /**
     * Each present pair whose text is not blank becomes (text, epoch). Null pairs and blank text
     * are left as they are. return@run leaves only the inner block, so the remaining fields are
     * still processed. The programId is reset to the context's contentId.
     */
    private fun sanitizeHeartbeatManagerState() {
        live360DegreeStreamData.run {
            streamStartTime?.run {
                if (first.isNullOrBlank()) return@run
                streamStartTime = Pair(first!!, iso8601UTCDateToEpochTime(first!!))
            }

            streamEndTime?.run {
                if (first.isNullOrBlank()) return@run
                streamEndTime = Pair(first!!, iso8601UTCDateToEpochTime(first!!))
            }
        }

        liveStreamData.run {
            streamStartTime?.run {
                if (first.isNullOrBlank()) return@run
                streamStartTime = Pair(first!!, iso8601UTCDateToEpochTime(first!!))
            }

            streamEndTime?.run {
                if (first.isNullOrBlank()) return@run
                streamEndTime = Pair(first!!, iso8601UTCDateToEpochTime(first!!))
            }
        }

        internalProgramInfo.run {
            programId = context.contentId

            programStartTime?.run {
                if (first.isNullOrBlank()) return@run
                programStartTime = Pair(first!!, iso8601UTCDateToEpochTime(first!!))
            }

            programEndTime?.run {
                if (first.isNullOrBlank()) return@run
                programEndTime = Pair(first!!, iso8601UTCDateToEpochTime(first!!))
            }
        }
    }

    /**
     * The thread runs at background priority. The handler and the first scheduled sync are created
     * later, on the new thread, in onLooperPrepared.
     */
    private fun startHeartbeatSync(player: Player) {
        val threadClassName = HeartbeatManagerImpl::class.java.simpleName
        this.heartbeatSyncHandlerThread = HeartbeatSyncHandlerThread(threadClassName, Process.THREAD_PRIORITY_BACKGROUND, player)
        heartbeatSyncHandlerThread!!.start()
    }

    /**
     * The flush only launches a coroutine, so it may finish after the thread quits. Quitting the
     * looper drops any pending delayed sync message, which ends the loop.
     */
    private fun stopHeartbeatSync() {
        context.logger.trace { "Stopping Heartbeat" }
        try {
            maybeFlushRemainingStreamConcurrencyCalls()
        } catch (exception: Exception) {
            context.logger.error { "stopHeartbeatSync exception: $exception" }
        }

        heartbeatSyncHandlerThread?.run { if (this.isAlive) this.quit() }
        heartbeatSyncHandlerThread = null
        heartbeatSyncHandler = null
    }

    /**
     * Later putStream calls send this token. Heartbeat responses can also replace it.
     */
    override fun updateHeartbeatToken(heartbeatToken: String) {
        this.heartbeatToken = heartbeatToken
    }

    /**
     * Drives the heartbeat loop: each delayed empty message triggers one sync, and the next
     * message is posted again through scheduleHeartbeatSync.
     */
    internal class HeartbeatSyncHandler(
            looper: Looper,
            player: Player,
            internal val heartbeatManager: HeartbeatManagerImpl
    ) : Handler(looper) {

        /**
         * Held weakly, so if the player has been collected, sync launches nothing.
         */
        private val playerRef = WeakReference(player)
        /**
         * Compared with heartbeatMaxAllowedFailures in handleHeartbeatFailure.
         */
        internal var numberOfHeartbeatFailures = 0

        fun scheduleHeartbeatSync() {
            heartbeatManager.context.logger.trace { "Scheduling next Heartbeat sync" }
            // The message code is 0. handleMessage ignores the code and always syncs.
            this.sendEmptyMessageDelayed(0, heartbeatManager.context.heartbeatConfiguration.heartbeatSyncIntervalMs)
        }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            sync()
        }

        /**
         * syncStep receives both the manager's player and the weakly held one, and runs in the
         * manager's IO scope rather than on the handler thread.
         */
        private fun sync() {
            playerRef.get()?.also { player ->
                heartbeatManager.coroutineScope.launch {
                    syncStep(heartbeatManager.player, player)
                }
            }

        }

        /**
         * Only the fields present in the response overwrite state, with time strings stored as
         * (text, epoch) pairs. The boundary checker then gets a fresh copy of the program info,
         * and a new token applies to later puts.
         */
        internal fun updateHeartbeatManagerState(heartbeatResponse: HeartbeatResponse) {

            heartbeatResponse.liveStartTime?.let {
                heartbeatManager.liveStreamData.streamStartTime =
                    Pair(it, iso8601UTCDateToEpochTime(it))
            }

            heartbeatResponse.liveEndTime?.let {
                heartbeatManager.liveStreamData.streamEndTime =
                    Pair(it, iso8601UTCDateToEpochTime(it))
            }

            heartbeatResponse.programId?.let {
                heartbeatManager.internalProgramInfo.programId = it
            }

            heartbeatResponse.programStartTime?.let {
                heartbeatManager.internalProgramInfo.programStartTime =
                    Pair(it, iso8601UTCDateToEpochTime(it))
            }

            heartbeatResponse.programEndTime?.let {
                heartbeatManager.internalProgramInfo.programEndTime =
                    Pair(it, iso8601UTCDateToEpochTime(it))
            }

            heartbeatResponse.programBlackout?.let {
                heartbeatManager.internalProgramInfo.isBlackout = it

            }

            heartbeatResponse.custom?.let {
                heartbeatManager.internalProgramInfo.custom = it
            }

            heartbeatManager.programBoundaryCheckerImpl?.updateProgramInfo(heartbeatManager.internalProgramInfo.copy())
            heartbeatResponse.heartbeatToken?.let { token ->
                heartbeatManager.heartbeatToken = token
            }
            heartbeatResponse.live360StartTime?.let {
                heartbeatManager.live360DegreeStreamData.streamStartTime =
                    Pair(it, iso8601UTCDateToEpochTime(it))
            }
            heartbeatResponse.live360EndTime?.let {
                heartbeatManager.live360DegreeStreamData.streamEndTime =
                    Pair(it, iso8601UTCDateToEpochTime(it))
            }
        }

        /**
         * A heartbeat action error stops the loop and aborts the player. In the blackout callback,
         * the BLACKOUT event is sent whether or not an error came back.
         */
        internal fun handleHeartbeatResponseAction(response: HeartbeatResponse, player: Player) {
            response.heartbeatAction?.let {
                HeartbeatActionHandler.handleAction(it, heartbeatManager.context.logger) { error ->
                    heartbeatManager.stopHeartbeatSync()
                    player.abort(error)
                }
            }

            response.blackoutAction?.let {
                BlackoutActionHandler.handleAction(
                    it,
                    response.blackoutUrl,
                    heartbeatManager.context.logger
                ) { blackOutMetadata, error ->
                    if (error != null) {
                        heartbeatManager.stopHeartbeatSync()
                        player.abort(error)
                    }

                    player.send(StreamTimelineEvent.BLACKOUT, Action.NONE, blackOutMetadata)
                }
            }
        }

        /**
         * The fixed code 131334 aborts at once. Otherwise the failure count is compared with the
         * allowed maximum. Example: with a maximum of 3, a count of 3 aborts, while a count of 2
         * schedules another attempt one interval later.
         */
        internal fun handleHeartbeatFailure(error: Error, player: Player) {
            val isHeartbeatServerError = error.errorCode == 131334
            heartbeatManager.context.logger.trace { "Heartbeat failure due to Server Error?: $isHeartbeatServerError" }
            val isMaximumHeartbeatTimerFailure = numberOfHeartbeatFailures >= heartbeatManager.context.heartbeatConfiguration.heartbeatMaxAllowedFailures
            heartbeatManager.context.logger.trace { "Heartbeat failure due to Maximum Failures Reached?:${isMaximumHeartbeatTimerFailure}" }

            if (isHeartbeatServerError || isMaximumHeartbeatTimerFailure) {
                heartbeatManager.context.logger.trace { "Stopping Heartbeat sync and aborting playback." }
                heartbeatManager.stopHeartbeatSync()
                player.abort(error)
            } else {
                heartbeatManager.context.logger.trace { "Scheduling next heartbeat on failure response" }
                scheduleHeartbeatSync()
            }
        }
    }

    /**
     * Being an inner class lets it set the outer heartbeatSyncHandler. onLooperPrepared runs on
     * the new thread before its loop starts, so the handler is bound to that looper, and the first
     * sync comes one interval after the start.
     */
    inner class HeartbeatSyncHandlerThread(name: String, priority: Int, private val player: Player) :
        HandlerThread(name, priority) {
        override fun onLooperPrepared() {
            super.onLooperPrepared()
            heartbeatSyncHandler = HeartbeatSyncHandler(this.looper, player, this@HeartbeatManagerImpl)
            heartbeatSyncHandler?.scheduleHeartbeatSync()
            context.logger.trace { "Starting Heartbeat" }
        }
    }
}
