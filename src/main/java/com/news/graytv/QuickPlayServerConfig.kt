package com.news.graytv

/**
 * The credential defaults are read from QuickPlayConfigManager when each instance is built. An
 * instance created before applyConfig holds empty strings and does not pick up later changes.
 * An endpoint given in the configuration under its field's name takes the place of its default.
 */
data class QuickPlayServerConfig(
    val platformAuthEndPoint: String = QuickPlayConfigManager.getSetting("platformAuthEndPoint") ?: "https://auth-platform.api.streaming.example/oauth2/token",
    val contentAuthEndPoint: String = QuickPlayConfigManager.getSetting("contentAuthEndPoint") ?: "https://playback-auth-service.api.streaming.example",
    val deviceRegistrationEndPoint: String = QuickPlayConfigManager.getSetting("deviceRegistrationEndPoint") ?: "https://device-register-service.api.streaming.example",
    val streamConcurrencyEndPoint: String = QuickPlayConfigManager.getSetting("streamConcurrencyEndPoint") ?: "https://stream-cloud.api.streaming.example/",
    val heartBeatEndPoint: String = QuickPlayConfigManager.getSetting("heartBeatEndPoint") ?: "https://heartbeat-service.api.streaming.example/",
    val clientId: String = QuickPlayConfigManager.getClientId(),
    val clientSecret: String = QuickPlayConfigManager.getClientSecret(),
    val xClientId: String = QuickPlayConfigManager.getXClientId(),
    val deviceId: String = QuickPlayConfigManager.getDeviceId(),
    val xPropertyId: String = QuickPlayConfigManager.getXPropertyId(),
    val qpatToken: String = QuickPlayConfigManager.getQpatToken()
)
