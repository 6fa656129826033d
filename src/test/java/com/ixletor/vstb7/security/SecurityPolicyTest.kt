/*
 * Runs checkSecurityPolicies on Robolectric's application with a chosen list of checks and reads
 * back the message for each thing detected. The tests show that a detection is reported only under
 * the policy that looks for it.
 */
package com.ixletor.vstb7.security

import android.content.pm.PackageInfo
import com.ixletor.vstb7.async.Result
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecurityPolicyTest {

    /**
     * A failure carries one string of messages joined by commas, which is split here into separate
     * messages. Any other result means nothing was detected and gives an empty list.
     */
    private fun failuresOf(checks: List<Int>): List<String> {
        val result = checkSecurityPolicies(RuntimeEnvironment.getApplication(), checks)
        return if (result is Result.Failure) result.value.split(",") else emptyList()
    }

    @Test
    fun aRequestedPolicyReportsWhatItDetects() {
        val application = RuntimeEnvironment.getApplication()
        // Installs, in Robolectric's package manager, a package that the root-apps check looks
        // for.
        shadowOf(application.packageManager).installPackage(PackageInfo().apply { packageName = "com.topjohnwu.magisk" })

        assertTrue(failuresOf(listOf(SecurityPolicy.CHECK_FOR_ROOT_APPS)).contains("Root management apps detected"))
        // The same device passes a policy that is not asked for.
        assertFalse(failuresOf(listOf(SecurityPolicy.CHECK_FOR_DANGEROUS_APPS)).contains("Root management apps detected"))
    }
}
