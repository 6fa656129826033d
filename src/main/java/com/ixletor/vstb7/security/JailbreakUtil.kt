/*
 * Runs root-detection checks on the device and reports them as one Result. Three base checks
 * always run: a RootBeer lookup for an su binary, an attempt to launch su, and a test-keys build
 * tag. The caller's list of SecurityPolicy codes adds further RootBeer checks. Each check that
 * fires adds a fixed message to a set, and any message turns the result into a Failure.
 */
package com.ixletor.vstb7.security

import android.content.Context
import android.os.Build
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.security.SecurityPolicy.Companion.CHECK_FOR_DANGEROUS_APPS
import com.ixletor.vstb7.security.SecurityPolicy.Companion.CHECK_FOR_DANGEROUS_PROPS
import com.ixletor.vstb7.security.SecurityPolicy.Companion.CHECK_FOR_MAGISK_BINARY
import com.ixletor.vstb7.security.SecurityPolicy.Companion.CHECK_FOR_ROOT_APPS
import com.ixletor.vstb7.security.SecurityPolicy.Companion.CHECK_FOR_ROOT_CLOCK_APPS
import com.ixletor.vstb7.security.SecurityPolicy.Companion.CHECK_FOR_ROOT_NATIVE
import com.ixletor.vstb7.security.SecurityPolicy.Companion.CHECK_FOR_WRITABLE_PATHS
import com.ixletor.vstb7.security.SecurityPolicy.SecurityCheck
import com.scottyab.rootbeer.RootBeer
import java.io.IOException

private const val BINARY_SU = "su"
private const val COMMA = ","
private const val TEST_KEYS = "test-keys"

/**
 * Build.TAGS may be null, which counts as not a test-keys build. The match is a substring test, so
 * a tag string like "release-keys,test-keys" also matches.
 */
fun isTestKeyBuild(): Boolean {
    val buildTags = Build.TAGS
    return buildTags != null && buildTags.contains(TEST_KEYS)
}

fun canExecuteSuCommand(): Boolean {
    try {
        // Only whether the launch throws matters: IOException means no su could be started. The
        // process that is started is destroyed at once, neither waited on nor read.
        Runtime.getRuntime().exec(BINARY_SU).destroy()
    } catch (e: IOException) {
        return false
    }

    return true
}

internal fun checkSecurityPolicies(appContext: Context, checks: List<@SecurityCheck Int>): Result<Unit, String> {
    // One RootBeer instance serves both the base checks and every optional check in the loop.
    val rootBeer = RootBeer(appContext)
    // mutableSetOf keeps insertion order, so messages come out in the order the checks ran. A code
    // repeated in checks adds its message only once.
    val securityCheckErrors = mutableSetOf<String>()

    if (rootBeer.checkForBinary(BINARY_SU)) {
        securityCheckErrors.add("Su binary detected")
    }

    if (canExecuteSuCommand()) {
        securityCheckErrors.add("Su command executable")
    }

    if (isTestKeyBuild()) {
        securityCheckErrors.add("Signed with Test-Keys")
    }

    // An empty list still runs the three base checks. Codes outside the seven constants fall to
    // else and are skipped.
    for (check in checks) {
        val policyErrorMsg: String? = when (check) {
            CHECK_FOR_ROOT_APPS -> {
                if (rootBeer.detectRootManagementApps()) "Root management apps detected" else null
            }
            CHECK_FOR_DANGEROUS_APPS -> {
                if (rootBeer.detectPotentiallyDangerousApps()) "Dangerous apps detected" else null
            }
            CHECK_FOR_ROOT_CLOCK_APPS -> {
                if (rootBeer.detectRootCloakingApps()) "Root clock apps detected" else null
            }
            CHECK_FOR_WRITABLE_PATHS -> {
                if (rootBeer.checkForRWPaths()) "Writable paths detected" else null
            }
            CHECK_FOR_MAGISK_BINARY -> {
                if (rootBeer.checkForMagiskBinary()) "Magisk binary detected" else null
            }
            CHECK_FOR_DANGEROUS_PROPS -> {
                if (rootBeer.checkForDangerousProps()) "Dangerous properties detected" else null
            }
            CHECK_FOR_ROOT_NATIVE -> {
                if (rootBeer.checkForRootNative()) "Root access detected at native layer" else null
            }
            else -> null
        }

        if (policyErrorMsg != null) {
            securityCheckErrors.add(policyErrorMsg)
        }
    }

    // If the su binary is found and the Magisk check fires, the result is Failure("Su binary
    // detected,Magisk binary detected"), with no space after the comma.
    if (securityCheckErrors.isNotEmpty()) {
        return Result.Failure(securityCheckErrors.joinToString(COMMA))
    }

    return Result.Success(Unit)
}
