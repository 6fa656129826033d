package com.ixletor.vstb7.platform

import com.ixletor.vstb7.platform.internal.logger

/**
 * Holds Authorization configuration to the authorize device.
 */
class PlatformAuthConfig private constructor(
    /** The client identifier issued to the client during client configuration.*/
    val id: String,
    /**The client secret issued to the client during client configuration.*/
    val secret: String,
    /**The client identifier issued to the client during client configuration.*/
    val xClientID: String,
    /**Endpoint where clients are required to authorize the device.*/
    val tokenEndPoint: String,
    /**The platform auth headers.*/
    val headers: Map<String, String>?
) {
    /**Builder class to build [PlatformAuthConfig]*/
    class Builder {
        /**
         * All fields start as null. build rejects any of the four strings that is still unset, but
         * it never checks them for empty or blank text.
         */
        private var clientID: String? = null
        private var clientSecret: String? = null
        private var xClientID: String? = null
        private var tokenEndPoint: String? = null
        private var headers: Map<String, String>? = null

        /**Sets **id** client identifier as String.
         * The client identifier issued to the client during client configuration*/
        fun id(clientID: String) = apply { this.clientID = clientID }

        /**Sets the **secret** a string containing the client secret issued to the client during client configuration*/
        fun secret(clientSecret: String) = apply { this.clientSecret = clientSecret }

        /**Sets the **xClientId** a string containing the client identifier issued to the client during client configuration*/
        fun xClientId(xClientID: String) = apply { this.xClientID = xClientID }

        /**Sets the **tokenEndPointURL** a string containing the URL where clients should authorize the device*/
        fun tokenEndPointURL(tokenEndPoint: String) = apply {
            this.tokenEndPoint = tokenEndPoint
        }

        /**Sets the **headers** a Map of key-value pairs to be added to the platform auth request headers. Blank keys are removed.*/
        fun headers(headers: Map<String, String>?) = apply {
            // A null map stays null and does not become an empty map. Keys are tested with
            // isBlank, so both "" and " " are dropped, while values are kept exactly as given.
            this.headers = headers?.filterKeys { key ->
                val blank = key.isBlank()
                if (blank) {
                    logger.warn { "Skipping header with blank key (empty or whitespace-only)" }
                }
                !blank
            }
        }

        /**Returns [PlatformAuthConfig] instance. All the mandatory properties for [PlatformAuthConfig],
         * will be validated before building the object.
         * @throws IllegalArgumentException if the clientID, clientSecret, xClientID, tokenEndPoint are null.
         */
        fun build(): PlatformAuthConfig {
            // The checks run in this order, so when several fields are missing only the first one
            // is reported; a missing client ID hides a missing secret.
            val userName =
                requireNotNull(clientID) { "Client ID cannot be null" }
            val pwd =
                requireNotNull(clientSecret) { "Client Secret cannot be null" }
            val clientId = requireNotNull(xClientID) { "\"X-Client-Id\" request header value cannot be null" }
            val tokenEndPointURL =
                requireNotNull(tokenEndPoint) { "Token EndPoint URL cannot be null" }
            // headers is optional and is passed through as last set, which may be null. Each
            // setter call replaces the earlier value.
            return PlatformAuthConfig(userName, pwd, clientId, tokenEndPointURL, headers)
        }
    }
}
