/*
 * Holds one process-wide set of QuickPlay credentials and app settings, which applyConfig replaces
 * as a whole from a string map. Getters turn a missing value into an empty string, and isUseRdp
 * gives false for anything but "true". QuickPlayServerConfig reads these getters and getSetting as
 * constructor defaults, so applyConfig must run before such an instance is built.
 */
package com.news.graytv

import android.util.Log
import com.newrelic.agent.android.instrumentation.Instrumented

@Instrumented
object QuickPlayConfigManager {

    /**
     * Every field stays null until applyConfig runs. Each call reassigns all of them, so a key
     * left out of a later map resets its field to null even if an earlier call set it.
     */
    private var clientId: String? = null
    private var clientSecret: String? = null
    private var xClientId: String? = null
    private var qpatToken: String? = null
    private var deviceId: String? = null
    private var xPropertyId: String? = null
    private var newRelicAppToken: String? = null
    private var newRelicPrimaryEventType: String? = null
    private var appName: String? = null
    private var appStoreUrl: String? = null
    private var useRdp: String? = null
    private var station: String? = null
    private var property: String? = null
    /** The whole configuration as given, for settings read by name (the QuickPlayServerConfig endpoints). */
    private var settings: Map<String, String> = emptyMap()

    // Method to update credentials dynamically
    fun applyConfig(config: Map<String, String>) {
        // Keys are matched exactly and are case-sensitive, so "clientID" would leave clientId
        // null.
        clientId = config["clientId"]
        clientSecret = config["clientSecret"]
        xClientId = config["xClientId"]
        qpatToken = config["qpatToken"]
        deviceId = config["deviceId"]
        xPropertyId = config["xPropertyId"]
        newRelicAppToken = config["newRelicAppToken"]
        newRelicPrimaryEventType = config["newRelicPrimaryEventType"]
        appName = config["appName"]
        appStoreUrl = config["appStoreUrl"]
        useRdp = config["useRdp"]
        station = config["station"]
        property = config["property"]
        // The named fields and the settings map are set in the same call, so getSetting and the
        // getters always reflect one configuration.
        settings = config
        
        Log.d("QuickPlayConfigManager", "QuickPlay Configuration Updated:")
        // "NIL" in the log marks a key that was absent from the map.
        Log.d("QuickPlayConfigManager", "  Client ID: ${clientId ?: "NIL"}")
        // Secret values are logged only as present or absent, while non-secret values are printed
        // in full.
        Log.d("QuickPlayConfigManager", "  Client Secret: ${if (clientSecret != null) "<redacted>" else "NIL"}")
        Log.d("QuickPlayConfigManager", "  X-Client-Id: ${xClientId ?: "NIL"}")
        Log.d("QuickPlayConfigManager", "  QPAT Token: ${if (qpatToken != null) "<redacted>" else "NIL"}")
        Log.d("QuickPlayConfigManager", "  Device ID: ${deviceId ?: "NIL"}")
        Log.d("QuickPlayConfigManager", "  X-Property-Id: ${xPropertyId ?: "NIL"}")
        Log.d("QuickPlayConfigManager", "  New Relic Token: ${if (newRelicAppToken != null) "<redacted>" else "NIL"}")
        Log.d("QuickPlayConfigManager", "  Event Type: ${newRelicPrimaryEventType ?: "NIL"}")
        Log.d("QuickPlayConfigManager", "  App Name: ${appName ?: "NIL"}")
        Log.d("QuickPlayConfigManager", "  App Store Url: ${appStoreUrl ?: "NIL"}")
        Log.d("QuickPlayConfigManager", "  Use RDP: ${useRdp ?: "NIL"}")
        Log.d("QuickPlayConfigManager", "  Station: ${station ?: "NIL"}")
        Log.d("QuickPlayConfigManager", "  Property: ${property ?: "NIL"}")
    }

    /**
     * An empty result means either that the key was absent or that it was given as an empty
     * string, and callers cannot tell which.
     */
    fun getAppName(): String = appName ?: ""

    fun getAppStoreUrl(): String = appStoreUrl ?: ""

    fun getClientId(): String = clientId ?: ""

    fun getClientSecret(): String = clientSecret ?: ""

    fun getDeviceId(): String = deviceId ?: ""

    fun getNewRelicAppToken(): String = newRelicAppToken ?: ""

    fun getNewRelicPrimaryEventType(): String = newRelicPrimaryEventType ?: ""

    fun getProperty(): String = property ?: ""

    fun getQpatToken(): String = qpatToken ?: ""

    fun getStation(): String = station ?: ""

    /**
     * The match is exact, so "True", "1" or an absent key all give false.
     */
    fun isUseRdp(): Boolean = useRdp == "true"

    fun getXClientId(): String = xClientId ?: ""

    fun getXPropertyId(): String = xPropertyId ?: ""

    /** A value of the last configuration by its key, or null when it was not given. */
    fun getSetting(name: String): String? = settings[name]
}
