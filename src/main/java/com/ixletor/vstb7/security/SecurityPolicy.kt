/*
 * Defines the integer codes for the optional checks that checkSecurityPolicies runs beyond its
 * base checks, a list holding all seven codes, and an annotation that limits elements of the check
 * list to these codes.
 */
package com.ixletor.vstb7.security

import androidx.annotation.IntDef

interface SecurityPolicy {
    companion object {
        const val CHECK_FOR_ROOT_APPS = 1
        const val CHECK_FOR_DANGEROUS_APPS = 2
        const val CHECK_FOR_ROOT_CLOCK_APPS = 3
        const val CHECK_FOR_WRITABLE_PATHS = 4
        const val CHECK_FOR_MAGISK_BINARY = 5
        const val CHECK_FOR_DANGEROUS_PROPS = 6
        const val CHECK_FOR_ROOT_NATIVE = 7

        /**
         * Passing this list enables every optional check. Its order sets the order of their
         * messages in a Failure.
         */
        val CHECK_FOR_ALL_ADDITIONAL_SECURITY_CHECKS = listOf(
                CHECK_FOR_ROOT_APPS,
                CHECK_FOR_DANGEROUS_APPS,
                CHECK_FOR_ROOT_CLOCK_APPS,
                CHECK_FOR_WRITABLE_PATHS,
                CHECK_FOR_MAGISK_BINARY,
                CHECK_FOR_DANGEROUS_PROPS,
                CHECK_FOR_ROOT_NATIVE
        )
    }

    @IntDef(CHECK_FOR_ROOT_APPS,
            CHECK_FOR_DANGEROUS_APPS,
            CHECK_FOR_ROOT_CLOCK_APPS,
            CHECK_FOR_WRITABLE_PATHS,
            CHECK_FOR_MAGISK_BINARY,
            CHECK_FOR_DANGEROUS_PROPS,
            CHECK_FOR_ROOT_NATIVE)
    /**
     * SOURCE retention means only lint enforces the allowed values. At runtime any Int can still
     * arrive, and unknown ones are ignored.
     */
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.TYPE)
    annotation class SecurityCheck
}
