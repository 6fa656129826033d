/*
 * Picks the first OMID JavaScript resource from an ad verification and returns its content.
 */
package com.ixletor.vstb7.player.ad.om.util

import com.ixletor.vstb7.player.ad.om.AdVerification

const val JS_RESOURCE_NAME = "JavaScriptResource"
const val JS_RESOURCE_ATTR_KEY_API_FRAMEWORK = "apiFramework"
const val JS_RESOURCE_ATTR_VAL_OMID = "omid"

fun findJavaScriptResourceURL(adVerification: AdVerification): String? {
    adVerification.verificationResources.forEach {
        // Needs name "JavaScriptResource" and apiFramework "omid"; a resource lacking the
        // attribute is skipped.
        if (JS_RESOURCE_NAME == it.name && it.attributes.containsKey(JS_RESOURCE_ATTR_KEY_API_FRAMEWORK) && JS_RESOURCE_ATTR_VAL_OMID == it.attributes[JS_RESOURCE_ATTR_KEY_API_FRAMEWORK]) {
            return it.value
        }
    }
    // Null when no resource matches, including an empty list.
    return null
}
