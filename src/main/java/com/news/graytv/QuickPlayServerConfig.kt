package com.news.graytv

/**
 * The credential defaults are read from QuickPlayConfigManager when each instance is built. An
 * instance created before applyConfig holds empty strings and does not pick up later changes.
 */
data class QuickPlayServerConfig(
    val platformAuthEndPoint: String = "https://auth-platform.api.streaming.example/oauth2/token",
    val contentAuthEndPoint: String = "https://playback-auth-service.api.streaming.example",
    val deviceRegistrationEndPoint: String = "https://device-register-service.api.streaming.example",
    val streamConcurrencyEndPoint: String = "https://stream-cloud.api.streaming.example/",
    val heartBeatEndPoint: String = "https://heartbeat-service.api.streaming.example/",
    val clientId: String = QuickPlayConfigManager.getClientId(),
    val clientSecret: String = QuickPlayConfigManager.getClientSecret(),
    val xClientId: String = QuickPlayConfigManager.getXClientId(),
    val deviceId: String = QuickPlayConfigManager.getDeviceId(),
    val xPropertyId: String = QuickPlayConfigManager.getXPropertyId(),
    val qpatToken: String = QuickPlayConfigManager.getQpatToken()
)
