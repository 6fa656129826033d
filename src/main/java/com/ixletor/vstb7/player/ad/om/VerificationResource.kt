/*
 * Holds one verification resource: its name, content value and attribute map.
 */
package com.ixletor.vstb7.player.ad.om

/**
 * Matched by name and apiFramework attribute in findJavaScriptResourceURL.
 */
data class VerificationResource(val name: String,
                                /**
                                 * content of the verification resource
                                 */
                                val value: String,
                                val attributes: Map<String, String>)
