package com.news.graytv

import android.app.Application
import android.os.SystemClock
import android.provider.Settings
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.ixletor.vstb7.analytics.model.ApplicationMetrics
import com.ixletor.vstb7.analytics.model.CommonReportingData
import com.ixletor.vstb7.analytics.model.Device
import com.ixletor.vstb7.analytics.model.MiscellaneousContent
import com.ixletor.vstb7.analytics.model.PlatformName
import com.ixletor.vstb7.analytics.model.PlatformType
import com.ixletor.vstb7.analytics.model.PlaybackRequest
import com.ixletor.vstb7.analytics.model.PlayerStreamType
import com.ixletor.vstb7.analytics.provider.newrelic.NewRelicConfiguration
import com.ixletor.vstb7.analytics.session.AnalyticsConnectionStateListener
import com.ixletor.vstb7.analytics.session.app.ApplicationSession
import com.ixletor.vstb7.analytics.session.playback.PlaybackSession
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.player.ComposablePlayer
import java.util.concurrent.locks.ReentrantLock
import kotlin.UninitializedPropertyAccessException
import kotlin.concurrent.withLock
import kotlin.math.max

/**
 * Singleton manager that initializes and manages QuickPlay analytics tracking.
 *
 * This manager handles:
 * - Lazy initialization of QuickPlay analytics when New Relic credentials are available
 * - Application session management with startup timing
 * - Playback session management tied to the platform player
 *
 * All state changes are guarded by a lock, so the operations can be called from any thread.
 */
@Instrumented
class QuickPlayAnalyticsManager private constructor(
    private val application: Application,
) : AnalyticsManaging {

    /**
     * Enum representing the initialization state of QuickPlay analytics.
     * Used to track whether initialization has been attempted.
     */
    enum class InitializationState {
        /**
         * NOT_STARTED and FAILED both allow a fresh attempt on the next initializeAnalytics call;
         * INITIALIZING is set only inside the locked attempt and is replaced before the lock is
         * released.
         */
        NOT_STARTED, INITIALIZING, INITIALIZED, FAILED,
    }

    companion object {
        private const val TAG = "QPAnalyticsManager"

        @Volatile
        private var instance: QuickPlayAnalyticsManager? = null

        /**
         * Gets or creates the singleton instance of QuickPlayAnalyticsManager.
         * @param context Application context
         * @return Singleton instance
         */
        fun getOrCreate(context: Application): QuickPlayAnalyticsManager {
            // Double-checked creation: the unlocked read skips synchronization once the @Volatile
            // field is set. Only the first Application passed is kept; later arguments are
            // ignored.
            return instance ?: synchronized(this) {
                instance ?: QuickPlayAnalyticsManager(context).also {
                    instance = it
                }
            }
        }
    }

    // Track initialization state to prevent multiple initializations
    private var initState = InitializationState.NOT_STARTED
    /**
     * Ensures the application session is started at most once per manager, even though
     * startApplicationSessionIfReady is called from two places.
     */
    private var sessionStarted = false

    // Store application metrics for deferred session start
    private var launchTimeMs: Long? = null
    /**
     * Stays null until onStartupComplete computes it. It is never reset to null, so the session
     * start can wait on it.
     */
    private var startupTimeMs: Long? = null

    // Capture the current playback session (platform player attached during video playback)
    private var playbackSession: PlaybackSession? = null

    /**
     * Thread safety lock for analytics state.
     */
    private val lock = ReentrantLock()

    /**
     * Only the playback session is ended; the application session and init state are left as they
     * are.
     */
    override fun stopTracking() {
        lock.withLock {
            endPlaybackSession()
        }
    }

    override fun startTracking(playbackAsset: ContentAuthorizationToken, player: ComposablePlayer) {
        lock.withLock {
            // Before analytics is initialized, tracking is silently skipped and no session is
            // created.
            if (initState != InitializationState.INITIALIZED) return
            // Only one playback session is kept at a time; the previous one is stopped before a
            // new one replaces it.
            if (playbackSession != null){
                endPlaybackSession()
            }
            try {
                // A non-null assetKey is treated as live; everything else is reported as VOD.
                val isLive = playbackAsset.assetKey != null
                val playerStreamType = if (isLive) PlayerStreamType.LIVE else PlayerStreamType.VOD

                val miscellaneousContent = MiscellaneousContent(
                    id = playbackAsset.contentID,
                    type = "clip",
                    name = playbackAsset.contentID,
                    providerID = "prov1001",
                    streamType = playerStreamType,
                )

                val playbackRequest = PlaybackRequest(miscellaneousContent)

                // If the application session is unavailable, this becomes null and the start and
                // attach calls below do nothing.
                playbackSession = getApplicationSession()?.createPlaybackSession()
                playbackSession?.start(value = playbackRequest)

                // The player is attached after start, so the session already has its content
                // information.
                playbackSession?.attachPlayer(player.composedPlayer)

                LogInstrumentation.d(TAG, "Playback session created for: ${playbackAsset.contentID}")
            } catch (e: Exception) {
                // Failures are logged and not rethrown, so playback continues without analytics.
                LogInstrumentation.e(TAG, "Failed to create playback session: ${e.message}")
            }
        }
    }

    /**
     * Callers must already hold the lock; this method does not take it itself.
     */
    private fun endPlaybackSession() {
        playbackSession?.let { session ->
            try {
                session.stop(null)
                // Cleared only after stop returns. If stop throws, the reference is kept and the
                // next call tries to stop it again.
                playbackSession = null
                LogInstrumentation.d(TAG, "Playback session ended")
            } catch (e: Exception) {
                LogInstrumentation.e(TAG, "Error ending playback session: ${e.message}")
            }
        }
    }

    // -------------------------------------------------------------------------
    // Application Session Management
    // -------------------------------------------------------------------------

    /**
     * Safely retrieves the application session, handling lateinit initialization.
     */
    private fun getApplicationSession(): ApplicationSession? {
        // ApplicationSession.instance throws until createInstance has run; null here means "not
        // created yet".
        return try {
            ApplicationSession.instance
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
    }

    /**
     * Builds the QuickPlay application info model for analytics.
     */
    private fun buildApplicationModel(): com.ixletor.vstb7.analytics.model.Application {
        // propertyId and stationId come from QuickPlayConfigManager at init time and are not
        // refreshed afterwards.
        return QuickPlayConfigManager.run {
            com.ixletor.vstb7.analytics.model.Application(
                name = "Gray Media",
                version = "1.0.0",
                buildVersion = "1",
                property = getProperty(),
                station = getStation()
            )
        }
    }

    /**
     * Builds the device info for analytics reporting.
     */
    private fun buildDevice(): Device {
        val config = QuickPlayServerConfig()
        return Device(
            platformType = PlatformType.APP, // Hardcoded for mobile
            platformName = PlatformName.ANDROID_MOBILE, // Hardcoded for mobile
            deviceId = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
        )
    }

    // -------------------------------------------------------------------------
    // Timing Coordination
    // -------------------------------------------------------------------------

    /**
     * Called when startup completes.
     *
     * Initializes analytics if needed, calculates the startup time and starts
     * the application session once analytics is ready.
     */
    fun onStartupComplete() {
        // Initialize analytics (will succeed if tokens are now available)
        initializeAnalytics()

        // Calculate TTI from the recorded launch time
        val now = SystemClock.elapsedRealtime()
        // Example: launch recorded at 1,000 ms elapsed and now 3,500 ms gives a TTI of 2,500 ms.
        // With no launch time it is 0, and the result is clamped at 0.
        val actualTti = max(0L, now - (launchTimeMs ?: now))

        // This must be set before the call below. On the first run, the call inside
        // initializeAnalytics returns early because this is still null.
        startupTimeMs = actualTti

        LogInstrumentation.d(TAG, "Pending startup time calculated: ${actualTti}ms")

        // Start session if analytics is initialized and the startup time is known
        startApplicationSessionIfReady()
    }

    /**
     * Initializes QuickPlay analytics with New Relic credentials.
     *
     * Must be called before any platform player tracking occurs.
     * Safe to call multiple times - will skip if already initialized.
     */
    fun initializeAnalytics() {
        // ReentrantLock allows the recursive retry from FAILED and the nested lock in
        // startApplicationSessionIfReady on the same thread.
        lock.withLock {
            when (initState) {
                InitializationState.NOT_STARTED -> {
                    // First time - attempt initialization
                    LogInstrumentation.d(TAG, "Starting analytics initialization")

                    // Record app launch time for TTI calculations
                    if (launchTimeMs == null) {
                        // Recorded on the first attempt only. Retries keep the original value, so
                        // TTI covers the time spent waiting for tokens.
                        launchTimeMs = SystemClock.elapsedRealtime()
                        LogInstrumentation.d(TAG, "App launch time recorded: $launchTimeMs")
                    }

                    // Get credentials from QuickPlayConfigManager
                    val configManager = QuickPlayConfigManager
                    val newRelicToken = configManager.getNewRelicAppToken()
                    val newRelicEventType = configManager.getNewRelicPrimaryEventType()

                    // Validate credentials before attempting initialization
                    if (newRelicToken.isEmpty() || newRelicEventType.isEmpty()) {
                        // The token value is never logged, only whether it is empty.
                        LogInstrumentation.w(
                            TAG,
                            "Analytics tokens not configured yet (token: '${if (newRelicToken.isEmpty()) "" else "***"}', eventType: '$newRelicEventType') - will retry later"
                        )
                        initState = InitializationState.FAILED
                        return
                    }

                    // Mark as initializing to prevent concurrent initialization attempts
                    initState = InitializationState.INITIALIZING
                    try {
                        val configuration = NewRelicConfiguration(
                            token = newRelicToken,
                            primaryEventType = newRelicEventType,
                            appContext = application
                        )

                        val connectionStateListener = ConnectionStateListener()

                        // After this, getApplicationSession returns the created instance.
                        ApplicationSession.createInstance(
                            config = configuration,
                            activationStateListener = connectionStateListener,
                            commonReportingData = CommonReportingData(
                                app = buildApplicationModel(),
                                device = buildDevice()
                            )
                        )

                        LogInstrumentation.d(TAG, "Analytics initialized successfully")
                        // The state must be INITIALIZED before the call below, which returns for
                        // any other state.
                        initState = InitializationState.INITIALIZED
                        startApplicationSessionIfReady()
                    } catch (e: Exception) {
                        LogInstrumentation.e(TAG, "Failed to initialize analytics: ${e.message}")
                        // An exception from creation also leaves FAILED, so the next call retries.
                        initState = InitializationState.FAILED
                    }
                }

                // Recursion depth is at most one. The retry enters NOT_STARTED and ends in
                // INITIALIZED or FAILED without recursing again.
                InitializationState.FAILED -> {
                    // Previous attempt failed - retry by resetting state
                    LogInstrumentation.d(
                        TAG,
                        "Retrying analytics initialization from FAILED state"
                    )
                    initState = InitializationState.NOT_STARTED
                    // Retry with fresh state
                    initializeAnalytics()
                }

                InitializationState.INITIALIZING -> {
                    // Already in progress, nothing to do
                }

                InitializationState.INITIALIZED -> {
                    LogInstrumentation.d(TAG, "Analytics already initialized")
                }
            }
        }
    }

    @Instrumented
    class ConnectionStateListener : AnalyticsConnectionStateListener {
        override fun onSuccess() {
            LogInstrumentation.d(TAG, "Analytics connection established")
        }

        override fun onFailure(error: Error) {
            LogInstrumentation.e(TAG, "Analytics connection failed: $error")
        }
    }

    /**
     * Starts the application session if analytics is ready and the startup time is available.
     *
     * Called after initialization and after the startup time is calculated.
     */
    private fun startApplicationSessionIfReady() {
        lock.withLock {
            if (initState != InitializationState.INITIALIZED) {
                return
            }

            if (sessionStarted) {
                return
            }

            if (startupTimeMs == null) {
                return
            }

            // This cannot be null here, because it was checked above and is never reset to null.
            val startupTime = startupTimeMs!!

            try {
                // Start application session with the startup time
                // This is sent ONCE upon app startup, NOT every request
                getApplicationSession()?.start(
                    value = ApplicationMetrics(startupTime)
                )

                // Set only after start returns. If start throws, a later call tries again.
                sessionStarted = true
                LogInstrumentation.d(TAG, "Application session started with TTI: ${startupTime}ms")
            } catch (e: Exception) {
                LogInstrumentation.e(TAG, "Failed to start application session: ${e.message}")
            }
        }
    }
}
