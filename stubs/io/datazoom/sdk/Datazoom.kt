// Stand-in for the Datazoom SDK (not served): keeps the configuration it is started with, the
// metadata, the player contexts and every event it is given, in order, and logs each.
package io.datazoom.sdk

import android.util.Log
import io.datazoom.sdk.logs.LogLevel

object Datazoom {
    private const val TAG = "Datazoom"

    var config: Config? = null
        private set
    val metadata = mutableMapOf<String, Any?>()
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    val contexts = mutableListOf<DzAdapter>()
    val sdkEvents = SdkEvents()

    /** A configuration without an id can't be started: watchers get an [SdkEvent.SdkError]. */
    fun init(config: Config) {
        if (config.configurationId.isBlank()) {
            sdkEvents.emit(SdkEvent.SdkError(IllegalArgumentException("Datazoom configuration id is empty")))
            return
        }
        this.config = config
        log("started with configuration ${config.configurationId}")
        sdkEvents.emit(SdkEvent.SdkInit(config))
    }

    /** Replaces the metadata sent with every event. */
    fun setMetadata(metadata: Map<String, Any?>) {
        this.metadata.clear()
        this.metadata.putAll(metadata)
    }

    fun clearMetadata() = metadata.clear()

    fun generateEvent(name: String, data: Map<String, Any?>) {
        events.add(name to data)
        log("event $name $data")
    }

    fun addContext(adapter: DzAdapter) {
        contexts.add(adapter)
    }

    fun removeContext(adapter: DzAdapter) {
        contexts.remove(adapter)
    }

    /** Drops the contexts and the events kept so far. */
    fun clear() {
        contexts.clear()
        events.clear()
    }

    internal fun log(message: String) {
        if ((config?.logLevel ?: LogLevel.ERROR) >= LogLevel.DEBUG) Log.d(TAG, message)
    }
}

/** The SDK's own events; a watcher gets the latest one at once, then each later one. */
class SdkEvents {
    private val watchers = mutableListOf<(SdkEvent) -> Unit>()
    private var latest: SdkEvent? = null

    fun watch(watcher: (SdkEvent) -> Unit) {
        watchers.add(watcher)
        latest?.let(watcher)
    }

    internal fun emit(event: SdkEvent) {
        latest = event
        watchers.toList().forEach { it(event) }
    }
}

sealed class SdkEvent {
    data class SdkInit(val config: Config) : SdkEvent()
    data class SdkError(val exception: Throwable) : SdkEvent()
}

class Config private constructor(val configurationId: String, val logLevel: LogLevel) {
    class Builder(private val configurationId: String) {
        private var logLevel = LogLevel.ERROR

        fun logLevel(logLevel: LogLevel) = apply { this.logLevel = logLevel }

        fun build() = Config(configurationId, logLevel)
    }
}
