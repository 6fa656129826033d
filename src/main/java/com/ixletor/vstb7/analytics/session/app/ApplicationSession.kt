/*
 * Builds the single application-wide analytics session. On construction it creates one reporter
 * per configuration and activates each one, synchronously or, for Provider.DATAZOOM, through an
 * async callback. It counts completed activations and then tells the listener about success or
 * failure. Reporters that fail to activate are removed from analyticsReporters. Start, stop,
 * custom events, metadata and the download session all report through that same list. Every
 * reporting call does nothing until isAnalyticsSystemConnected becomes true when activation ends.
 * Callers create the session once through createInstance and then call start; they may also create
 * child sessions or schedule throttle fetching.
 */
package com.ixletor.vstb7.analytics.session.app

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.WorkManager
import androidx.work.Constraints
import androidx.work.PeriodicWorkRequest
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.analytics.config.CustomEventHandler
import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.AnalyticsReporter.Configuration
import com.ixletor.vstb7.analytics.model.AnalyticsReporter.Provider
import com.ixletor.vstb7.analytics.model.ApplicationError
import com.ixletor.vstb7.analytics.model.ApplicationEvent.APP_BACKGROUND
import com.ixletor.vstb7.analytics.model.ApplicationEvent.APP_END
import com.ixletor.vstb7.analytics.model.ApplicationEvent.APP_ERROR
import com.ixletor.vstb7.analytics.model.ApplicationEvent.APP_FOREGROUND
import com.ixletor.vstb7.analytics.model.ApplicationEvent.APP_START
import com.ixletor.vstb7.analytics.model.ApplicationMetrics
import com.ixletor.vstb7.analytics.model.CommonReportingData
import com.ixletor.vstb7.analytics.model.CustomEvent
import com.ixletor.vstb7.analytics.model.QP_ANALYTICS_EVENTS
import com.ixletor.vstb7.analytics.model.ReportingSessionType
import com.ixletor.vstb7.analytics.model.analyticsThrottler.AnalyticsThrottlerConfiguration
import com.ixletor.vstb7.analytics.provider.conviva.ConvivaConfiguration
import com.ixletor.vstb7.analytics.provider.conviva.internal.ConvivaAnalyticsReporter
import com.ixletor.vstb7.analytics.provider.conviva.internal.ConvivaSessionManager
import com.ixletor.vstb7.analytics.provider.conviva.internal.PeriodicThrottleFetcher
import com.ixletor.vstb7.analytics.provider.datazoom.internal.DatazoomAnalyticsReporter
import com.ixletor.vstb7.analytics.provider.newrelic.internal.NewRelicAnalyticsReporter
import com.ixletor.vstb7.analytics.provider.npaw.NPAWConfiguration
import com.ixletor.vstb7.analytics.provider.npaw.internal.NPAWAnalyticsReporter
import com.ixletor.vstb7.analytics.session.AnalyticsConnectionStateListener
import com.ixletor.vstb7.analytics.session.AnalyticsSession
import com.ixletor.vstb7.analytics.session.AnalyticsSession.State
import com.ixletor.vstb7.analytics.session.AnalyticsSessionErrorEventPublisher
import com.ixletor.vstb7.analytics.session.AnalyticsSessionEventPublisher
import com.ixletor.vstb7.analytics.session.AnalyticsSessionMetadataPublisher
import com.ixletor.vstb7.analytics.session.AnalyticsSessionThrottler
import com.ixletor.vstb7.analytics.session.download.DownloadSession
import com.ixletor.vstb7.analytics.session.download.internal.DownloadSessionsManager
import com.ixletor.vstb7.analytics.session.playback.PlaybackSession
import com.ixletor.vstb7.analytics.session.user.UserSession
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.performance.DevicePerformanceClassifier
import com.ixletor.vstb7.util.AppLifecycleEventCallback
import com.ixletor.vstb7.util.AppProcessLifecycleObserver
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates
import kotlinx.coroutines.launch

/**
 * Holds the same unique work name that initializeAnalyticsThrottling passes as a literal to
 * WorkManager.
 */
internal const val PERIODIC_THROTTLE_FETCHER = "periodic_throttle_fetcher"

/**
 * The constructor is private, so an instance only comes from createInstance, and the init block
 * stores it in the companion's instance.
 */
@UnstableApi
class ApplicationSession private constructor(
    override var isAnalyticsSystemConnected: Boolean,
    override var configs: List<Configuration>,
    override var state: State,
    internal val sessionActivationStateListener: AnalyticsConnectionStateListener,
    internal val commonReportingData: CommonReportingData,
    override var logger: Logger,
    private val customEventsConfigEndpoint: String?
) : AnalyticsSession<ApplicationMetrics, com.ixletor.vstb7.error.Error>, AnalyticsSessionMetadataPublisher,
    AnalyticsSessionEventPublisher, AnalyticsSessionErrorEventPublisher<com.ixletor.vstb7.error.Error, Unit?>,
    AnalyticsSessionThrottler {

    /**
     * Kept so the lifecycle callback object stays reachable after it is registered with
     * AppProcessLifecycleObserver.
     */
    private var appLifecycleEventCallback: AppLifecycleEventCallback? = null
    /**
     * Reporters are added before activation and removed if activation fails, so after activation
     * only working reporters remain; other sessions read this list through instance.
     */
    internal var analyticsReporters = mutableListOf<AnalyticsReporter>()
    /**
     * Counts down once per completeSessionActivation call; it starts from the configs size, so
     * each configuration must complete exactly once, whether it succeeds or fails.
     */
    private var numberOfPendingActivations = configs.size
    /**
     * Keyed by provider, so a second failure for the same provider overwrites the first and only
     * one error per provider reaches onFailure.
     */
    internal val activationFailureResults = mutableMapOf<Provider, Error>()
    /**
     * Set from each configuration during activation, so the last configuration's context wins;
     * WorkManager later uses it when scheduling throttle fetches.
     */
    private lateinit var appContext: Context

    /**
     * Once all activations are completed, notifies the listener of the failures
     * if no reporter could be activated, otherwise of the successful connection.
     */
    private var isActivationCompleted: Boolean by Delegates.observable(false) { _, _, _ ->
        if (analyticsReporters.isEmpty()) {
            // When every activation failed, the listener gets one onFailure call per failed
            // provider; for example, two failed providers give two calls and no onSuccess.
            activationFailureResults.values.forEach { sessionActivationStateListener.onFailure(error = it) }
        } else {
            // If at least one reporter survived, onSuccess fires even when other providers failed;
            // those errors stay only in activationFailureResults.
            analyticsReporters.forEach {
                if (it.provider == Provider.CONVIVA) {
                    // Common reporting data for the Provider.CONVIVA reporter goes through
                    // ConvivaSessionManager rather than through the reporter object itself.
                    ConvivaSessionManager.updateCommonReportingData(commonReportingData)
                } else {
                    it.updateCommonReportingData(commonReportingData)
                }
            }
            // Set before onSuccess, so a listener that calls start or addEvent from inside
            // onSuccess is not ignored.
            isAnalyticsSystemConnected = true
            sessionActivationStateListener.onSuccess()
        }
    }

    /**
     * Records the result of one provider's activation; a non-null error removes that provider's
     * reporters and stores the error. Once every configuration has reported, setting
     * isActivationCompleted triggers the observer that notifies the listener.
     */
    private fun completeSessionActivation(analyticsProvider: Provider, error: Error? = null) {
        this.logger.info { "completeSessionActivation for analyticsProvider: ${analyticsProvider}" }
        error?.let {
            // filter builds a separate list, so removing from analyticsReporters while iterating
            // it does not disturb the loop.
            analyticsReporters.filter { it.provider == analyticsProvider }.forEach {
                analyticsReporters.remove(it)
            }
            activationFailureResults[analyticsProvider] = it
        }
        // The decrement happens for both success and failure; with three configurations, the third
        // call brings the count from 1 to 0 and completes activation.
        numberOfPendingActivations--
        if (numberOfPendingActivations == 0) {
            isActivationCompleted = true
        }
    }

    /**
     * Iterates through [configs]
     * and initialize corresponding analytics reporters
     */
    private fun handleAnalyticsActivation() {
        // This list is passed by reference to the lifecycle callback, so reporters added later by
        // the async Provider.DATAZOOM path still receive background and foreground events.
        val applicationStateChangeReporters = mutableListOf<AnalyticsReporter>()

        // Each configuration gets its own reporter; several configurations with the same provider
        // create several reporters.
        configs.forEach { config ->
            appContext = config.appContext
            // The when covers all four providers, and each handler must end with exactly one
            // completeSessionActivation call.
            when (config.provider) {
                Provider.DATAZOOM -> handleDatazoomAnalyticsActivation(
                    config = config,
                    applicationStateChangeReporters = applicationStateChangeReporters
                )

                Provider.CONVIVA -> handleConvivaAnalyticsActivation(
                    config = config,
                    applicationStateChangeReporters = applicationStateChangeReporters
                )

                Provider.NEWRELIC -> handleNewRelicAnalyticsActivation(
                    config = config,
                    applicationStateChangeReporters = applicationStateChangeReporters
                )

                Provider.NPAW -> handleNPAWAnalyticsActivation(
                    config = config,
                    applicationStateChangeReporters = applicationStateChangeReporters
                )
            }
        }
        // Runs right after the loop, before async activations finish; events arriving before
        // connection are dropped by the isAnalyticsSystemConnected check in the callback.
        handleApplicationStateChange(
            applicationStateChangeReporters = applicationStateChangeReporters
        )
    }

    /**
     * Observe Application state changes. Reports the AppBackground and AppForeground events.
     * @param applicationStateChangeReporters: reporters to which app state changes are reported
     */
    private fun handleApplicationStateChange(applicationStateChangeReporters: List<AnalyticsReporter>) {

        // Background and foreground events go only to reporters that activated without error, not
        // to the whole analyticsReporters list.
        appLifecycleEventCallback = object : AppLifecycleEventCallback {
            override fun onAppBackground() {
                logger.info { "OnAppBackground" }
                // Lifecycle changes that happen before activation completes are not buffered; they
                // are simply lost.
                if (isAnalyticsSystemConnected) {
                    val analyticsEvent = APP_BACKGROUND.event
                    logger.debug { "Event: $analyticsEvent" }
                    applicationStateChangeReporters.forEach {
                        it.reportEvent(event = analyticsEvent)
                    }
                }
            }

            override fun onAppForeground() {
                logger.info { "OnAppForeground" }
                if (isAnalyticsSystemConnected) {
                    val analyticsEvent = APP_FOREGROUND.event
                    logger.debug { "Event: $analyticsEvent" }
                    applicationStateChangeReporters.forEach {
                        it.reportEvent(event = analyticsEvent)
                    }
                }
            }

        }.also {
            // Registration happens once per session construction; there is no matching unregister
            // call in this class.
            AppProcessLifecycleObserver.registerAppLifecycleEventCallback(
                callback = it
            )
        }
    }

    /**
     * Initialize Conviva Session
     * @param config: App context parameters - [ConvivaConfiguration]
     * @param applicationStateChangeReporters: List of AnalyticsReporter to which app state change is reported
     */
    private fun handleConvivaAnalyticsActivation(
        config: Configuration,
        applicationStateChangeReporters: MutableList<AnalyticsReporter>
    ) {
        val provider = Provider.CONVIVA
        // The reporter is added before the key check, so on failure completeSessionActivation
        // removes it again.
        ConvivaAnalyticsReporter().also {
            analyticsReporters.add(it)

            // This cast assumes any Provider.CONVIVA configuration is a ConvivaConfiguration; any
            // other type throws ClassCastException.
            val convivaConfiguration = config as ConvivaConfiguration

            // An empty customer key skips manager initialization and fails activation with a fixed
            // error code and message.
            if (convivaConfiguration.customerKey.isNotEmpty()) {
                val initError = ConvivaSessionManager.initialize(convivaConfiguration)

                completeSessionActivation(
                    analyticsProvider = provider,
                    error = initError
                )
                // The reporter joins the lifecycle list only after a null init error; a failed
                // reporter was already removed from analyticsReporters.
                if (initError == null) applicationStateChangeReporters.add(it)
            } else {
                completeSessionActivation(
                    analyticsProvider = provider,
                    error = Error.create(
                        16779270,
                        "Customer key provided is empty. Please provide valid customer key."
                    )
                )
            }
            logger.info { "CONVIVA Analytics Reporter initialization completed." }
        }
    }

    /**
     * Initialize Datazoom Session
     * @param config: App context parameters - [Configuration]
     * @param applicationStateChangeReporters: List of AnalyticsReporter to which app state change is reported
     */
    private fun handleDatazoomAnalyticsActivation(
        config: Configuration,
        applicationStateChangeReporters: MutableList<AnalyticsReporter>
    ) {
        val provider = Provider.DATAZOOM
        // A new reporter instance is created per configuration, unlike the NPAW and NewRelic
        // reporters, which are single objects.
        val datazoom = DatazoomAnalyticsReporter()
        analyticsReporters.add(datazoom)

        // Activation completes inside this callback, so the pending count for this provider drops
        // only when initialization reports back.
        datazoom.initializeAsync(config) { _, error ->
            if (error != null) {
                logger.debug { error.errorMessage }
                completeSessionActivation(analyticsProvider = provider, error = error)
            } else {
                // With an endpoint, success is signalled only after the custom-events config fetch
                // returns, whatever that fetch's result was.
                customEventsConfigEndpoint?.let { url ->
                    CustomEventHandler.fetchCustomEventsConfig(url) { _, _ ->
                        completeSessionActivation(analyticsProvider = provider)
                        // Lifecycle events are withheld from this reporter when the custom-events
                        // config blacklists the app-state-change event pair.
                        if (!CustomEventHandler.isAppStateChangeEventsPairBlackListed())
                            applicationStateChangeReporters.add(datazoom)
                    }
                } ?: run {
                    // Without an endpoint, there is no custom-events config, so no blacklist
                    // applies and the reporter always gets lifecycle events.
                    completeSessionActivation(analyticsProvider = provider)
                    applicationStateChangeReporters.add(datazoom)
                }
            }
        }

        // This log line runs before the async initialization callback has fired.
        logger.info { "DATAZOOM Analytics Reporter initialization completed." }
    }

    /**
     * Initialize NPAW Session
     * @param config: App context parameters - [Configuration]
     * @param applicationStateChangeReporters: List of AnalyticsReporter to which app state change is reported
     */
    private fun handleNPAWAnalyticsActivation(
        config: Configuration,
        applicationStateChangeReporters: MutableList<AnalyticsReporter>
    ) {
        val provider = Provider.NPAW
        // The same object is used for every NPAW configuration, so a second configuration
        // initializes that object again.
        val npaw = NPAWAnalyticsReporter
        analyticsReporters.add(npaw)

        // Assumes every Provider.NPAW configuration is an NPAWConfiguration; any other type throws
        // ClassCastException.
        val npawConfiguration = config as NPAWConfiguration
        // An empty account code fails activation with a fixed error and skips initialize.
        if (npawConfiguration.accountCode.isNotEmpty()) {
            val initError = npaw.initialize( npawConfiguration)
            completeSessionActivation(analyticsProvider = provider, error = initError)
            if (initError == null) applicationStateChangeReporters.add(npaw)
        } else {
            completeSessionActivation(
                analyticsProvider = provider,
                error = Error.create(
                    16779275,
                    "Account code provided is empty. Please provide valid customer account code."
                )
            )
        }
        logger.info { "NPAW Analytics Reporter initialization completed." }
    }

    /**
     * Initialize NewRelic Session
     * @param config: App context parameters - [Configuration]
     * @param applicationStateChangeReporters: List of AnalyticsReporter to which app state change is reported
     */
    private fun handleNewRelicAnalyticsActivation(
        config: Configuration,
        applicationStateChangeReporters: MutableList<AnalyticsReporter>
    ) {
        val provider = Provider.NEWRELIC
        // The NewRelic reporter is a single object, and it is initialized with the base
        // configuration without any cast.
        val newRelic = NewRelicAnalyticsReporter
        analyticsReporters.add(newRelic)

        val initError = newRelic.initialize( config)
        completeSessionActivation(analyticsProvider = provider, error = initError)
        if (initError == null) applicationStateChangeReporters.add(newRelic)

        logger.info { "NEWRELIC Analytics Reporter initialization completed." }
    }

    /**
     * Only logs a warning when the session is not STARTED; callers still get their child session.
     */
    private fun isAnalyticsSessionStarted() {
        if (state != State.STARTED) {
            logger.warn {
                "The Analytics Session might not be started because of following reasons 1. The connectivity to Analytics backend system is not established yet. 2. ApplicationSession.start(value: ApplicationMetrics) is not called yet."
            }
        }
    }

    /**
     * Add an Event to the current Application session.
     * @param event: [CustomEvent] provide event name and data
     */
    override fun addEvent(event: CustomEvent): Error? {
        // Event names reserved in QP_ANALYTICS_EVENTS are rejected: the caller gets an error, and
        // an APP_ERROR is reported instead of the event.
        val error = if (QP_ANALYTICS_EVENTS.contains(event.event)) {
            Error.create(
                16779267,
                "The $event event is already reserved by the Quickplay Analytics Library."
            )
        } else {
            null
        }
        // When not connected, nothing is reported, but a reserved-name error is still returned to
        // the caller.
        if (isAnalyticsSystemConnected) {
            // Converts the error into ApplicationError data so reporters receive the code as a
            // string alongside message, context and internal error.
            error?.also {
                val applicationError = ApplicationError(
                    it.errorCode.toString(),
                    it.errorMessage,
                    it.contextDescription,
                    it.internalError
                )
                logger.debug { "${APP_ERROR.event} - error code: ${applicationError.code} error message: ${applicationError.message}" }
                analyticsReporters.forEach {
                    it.reportEvent(
                        event = APP_ERROR.event,
                        reportingData = applicationError.data
                    )
                }
            } ?: run {
                logger.debug { "Event: $event" }
                logger.debug { "Event Data: ${event.attributes}" }
                analyticsReporters.forEach {
                    it.reportEvent(
                        event = event.event,
                        reportingData = event.attributes
                    )
                }
            }
        }
        // Returns null for an accepted event, even when it was dropped because the session is not
        // connected.
        return error
    }

    /**
     * Add meta data to the Application session.
     * @param metadata: Map of [String, Any] to be reported
     */
    override fun addMetadata(metadata: Map<String, Any>) {
        // Metadata sent before connection is discarded, not queued.
        if (isAnalyticsSystemConnected) {
            analyticsReporters.forEach {
                it.reportMetadata(
                    sessionType = ReportingSessionType.APPLICATION,
                    metadata = metadata
                )
            }
        }
    }

    /**
     * Creates a download session for application.
     * @param contentUrl: url manifest of the content to be downloaded.
     */
    fun createDownloadSession(contentUrl: String? = null): DownloadSession {
        // Creation goes through DownloadSessionsManager, and contentUrl defaults to null.
        isAnalyticsSessionStarted()
        return DownloadSessionsManager.newDownloadSession(contentUrl)
    }

    /**
     * Creates a playback session for application.
     */
    fun createPlaybackSession(): PlaybackSession {
        isAnalyticsSessionStarted()
        // The child session gets a copy of the current connected flag, since a Boolean is passed
        // by value, so later connection does not reach it. It starts in STOPPED state.
        return PlaybackSession(isAnalyticsSystemConnected, configs, State.STOPPED, logger)
    }

    /**
     * Creates a user session for application.
     */
    fun createUserSession(): UserSession {
        isAnalyticsSessionStarted()
        // Same as playback: the connected flag is copied at creation time, and the user session
        // starts STOPPED.
        return UserSession(isAnalyticsSystemConnected, configs, State.STOPPED, logger)
    }

    /**
     * Initialize throttle fetch from analytics provider
     * @param analyticsThrottlerConfiguration: throttler configuration
     */
    override fun initializeAnalyticsThrottling(analyticsThrottlerConfiguration: AnalyticsThrottlerConfiguration) {
        // Only reporters whose provider is Provider.CONVIVA and which really are
        // ConvivaAnalyticsReporter trigger a fetch; other reporters are ignored.
        analyticsReporters.forEach { analyticsReporter ->
            if (analyticsReporter.provider == Provider.CONVIVA) {
                (analyticsReporter as? ConvivaAnalyticsReporter)?.let {
                    // An immediate fetch runs for each matching reporter, so two such reporters
                    // fetch twice.
                    ConvivaSessionManager.fetchThrottlerDetails(analyticsThrottlerConfiguration = analyticsThrottlerConfiguration)
                    // A null sync interval means only the one immediate fetch and no periodic
                    // work.
                    analyticsThrottlerConfiguration.analyticsThrottlerSyncInterval?.let {
                        // The interval is in minutes, for example 30 gives a fetch every 30
                        // minutes; WorkManager raises periodic intervals below its 15-minute
                        // minimum to that minimum.
                        val periodicThrottleFetcherServiceRequest = PeriodicWorkRequest.Builder(
                            PeriodicThrottleFetcher::class.java,
                            it.toLong(),
                            TimeUnit.MINUTES
                        )
                            .setConstraints(
                                Constraints.Builder()
                                    .setRequiresBatteryNotLow(false)
                                    .setRequiresCharging(false)
                                    .build()
                            )
                            .build()

                        // KEEP leaves an existing schedule with this name untouched, so a later
                        // call with a new interval does not replace it.
                        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
                            // unique work name
                            "periodic_throttle_fetcher",
                            // don't restart worker if already exists
                            ExistingPeriodicWorkPolicy.KEEP,
                            periodicThrottleFetcherServiceRequest
                        )
                    }

                }
            }
        }
    }

    /**
     * Does nothing while not connected, and state then stays as it was.
     */
    override fun stop(error: com.ixletor.vstb7.error.Error?) {
        if (isAnalyticsSystemConnected) {
            // An error is reported as APP_ERROR before APP_END, so reporters see the failure
            // inside the session.
            error?.also {
                val applicationError = ApplicationError(
                    it.errorCode.toString(),
                    it.errorMessage,
                    it.contextDescription,
                    it.internalError
                )
                logger.debug { "${APP_ERROR.event} - error code: ${applicationError.code} error message: ${applicationError.message}" }
                analyticsReporters.forEach { reporter ->
                    reporter.reportEvent(event = APP_ERROR.event, reportingData = applicationError.data)
                }
            }
            val analyticsEvent = APP_END.event
            logger.debug { "Event: $analyticsEvent" }

            // APP_END goes out before reset, so reporters still hold session state while sending
            // it.
            analyticsReporters.forEach { it.reportEvent(event = analyticsEvent) }
            state = State.STOPPED
            // Reset runs on every reporter after STOPPED is set; the reporters stay in the list
            // and can be started again.
            analyticsReporters.forEach { it.reset() }
        }
    }

    /**
     * Like addMetadata, it is silent before connection, but it calls each reporter's
     * updateMetadata rather than reportMetadata.
     */
    override fun updateMetadata(metadata: Map<String, Any>) {
        if (isAnalyticsSystemConnected) {
            analyticsReporters.forEach {
                it.updateMetadata(
                    sessionType = ReportingSessionType.APPLICATION,
                    metadata = metadata
                )
            }
        }
    }

    /**
     * The value parameter is ignored; the error is converted to ApplicationError and sent as
     * APP_ERROR to all reporters.
     */
    override fun addErrorEvent(error: com.ixletor.vstb7.error.Error, value: Unit?) {
        if (isAnalyticsSystemConnected) {
            val applicationError = ApplicationError(
                error.errorCode.toString(),
                error.errorMessage,
                error.contextDescription,
                error.internalError
            )
            logger.debug { "${APP_ERROR.event} - error code: ${applicationError.code} error message: ${applicationError.message}" }
            analyticsReporters.forEach {
                it.reportEvent(
                    event = APP_ERROR.event,
                    reportingData = applicationError.data
                )
            }
        }
    }

    /**
     * Before connection, the call is ignored and state stays STOPPED; value.data is attached to
     * the APP_START event.
     */
    override fun start(value: ApplicationMetrics) {
        if (isAnalyticsSystemConnected) {
            state = State.STARTED
            val analyticsEvent = APP_START.event
            logger.debug { "Event: $analyticsEvent" }
            analyticsReporters.forEach {
                it.reportEvent(
                    event = analyticsEvent,
                    reportingData = value.data
                )
            }
        }
    }

    /**
     * This block comes after the property declarations, so analyticsReporters, the counter and the
     * failure map are initialized before activation reads them; moving it higher would make them
     * null during activation.
     */
    init {
        // Published before activation so that synchronous callbacks and child sessions can reach
        // it through instance.
        instance = this

        // Device capability detection is launched without waiting for it, so activation does not
        // block on it.
        DevicePerformanceClassifier.classifierScope.launch {
            DevicePerformanceClassifier.getDeviceCapabilities()
        }

        handleAnalyticsActivation()
    }

    companion object {

        private const val ANALYTICS_SESSION_TAG = "QP-ANALYTICS"

        /**
         * Created on first use only, when a caller omits a logger or passes null.
         */
        private val defaultAnalyticsSessionLogger by lazy {
            FoundationFactory.defaultPlatformFactory().loggerWith {
                apply {
                    tag(ANALYTICS_SESSION_TAG)
                    prefixCallSiteInfo(enabled = true)
                    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
                }
            }
        }

        /**
         * Accessing this before createInstance throws UninitializedPropertyAccessException.
         */
        internal lateinit var instance: ApplicationSession

        /**
         * Wraps a single configuration in a list and delegates to the list overload.
         */
        fun createInstance(
            config: Configuration,
            activationStateListener: AnalyticsConnectionStateListener,
            commonReportingData: CommonReportingData,
            logger: Logger? = defaultAnalyticsSessionLogger,
            customEventsConfigEndpoint: String? = null
        ) {
            createInstance(
                listOf(config),
                activationStateListener,
                commonReportingData,
                logger,
                customEventsConfigEndpoint
            )
        }

        fun createInstance(
            configs: List<Configuration>,
            activationStateListener: AnalyticsConnectionStateListener,
            commonReportingData: CommonReportingData,
            logger: Logger? = defaultAnalyticsSessionLogger,
            customEventsConfigEndpoint: String? = null
        ) {
            // Only the first call builds a session; later calls, including their configs and
            // listener, are ignored, and that listener is never notified.
            if (!this::instance.isInitialized) {
                ApplicationSession(
                    isAnalyticsSystemConnected = false,
                    configs = configs,
                    state = State.STOPPED,
                    sessionActivationStateListener = activationStateListener,
                    commonReportingData = commonReportingData,
                    logger = logger ?: defaultAnalyticsSessionLogger,
                    customEventsConfigEndpoint = customEventsConfigEndpoint
                )
            }
        }

        /**
         * Returns the one session that createInstance built; calling it first throws like
         * instance.
         */
        fun getInstance(): ApplicationSession {
            return instance
        }
    }
}
