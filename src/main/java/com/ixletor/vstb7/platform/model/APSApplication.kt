package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The 'App' object from the APS Application model
 */
@JsonClass(generateAdapter = true)
data class APSApplication internal constructor(

        /**
         * The application identifier
         */
        val id: String,

        /**
         * The application name
         */
        val name: String,

        /**
         * The application domain
         */
        val domain: String,

        /**
         * The application bundle identifier
         */
        val bundle: String,

        /**
         * The application store url
         */
        @Json(name = "storeurl") val storeURL: String,

        /**
         * The application content
         */
        val content: APSContent,

        /**
         * The application extension object
         */
        @Json(name = "ext") val appExtension: APSApplicationExtension,

        /**
         * The set of custom extensions
         */
        override val customExtensions: StringAnyMap? = null
) : APSExtensible
