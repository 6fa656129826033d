package com.ixletor.vstb7.player.ad.om

/**
 * Only verificationResources is required, and an empty list is allowed; findJavaScriptResourceURL
 * then returns null. As a data class, instances with equal fields compare equal.
 */
data class AdVerification
/**
 *
 * @param verificationResources List of verification resources for the verification vendor
 * @param verificationParameters Parameter that is sent to the vendor
 * before it executes the verification JavaScript resource
 * @param vendorKey An id used to identify the verification vendor
 */    (
        /**
         * An array of verification resources provided by each verification vendor
         */
        val verificationResources: List<VerificationResource>,
        /**
         * A string that is passed to the viewabilityAdSession object,
         * not part of the VAST specification, used to call into vendor verification code
         */
        val verificationParameters: String? = null,
        /**
         * A key consisting of the name of the OMID verifier
         * and the version of the OMID verification context
         * associated with the verificationParameters field’s content, in reverse domain naming scheme notation.
         */
        val vendorKey: String? = null)
