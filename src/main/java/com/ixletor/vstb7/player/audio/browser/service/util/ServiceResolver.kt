/*
 * Finds which service class in the app's own manifest is an AudioContentLibraryService, or extends
 * one. The first access scans the declared services and stores the result in companion state, so
 * every later read reuses it. If no declared service matches, the base AudioContentLibraryService
 * class is returned instead.
 */
package com.ixletor.vstb7.player.audio.browser.service.util

import android.content.pm.PackageManager
import android.content.pm.ServiceInfo

import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.player.audio.browser.service.AudioContentLibraryService
import com.ixletor.vstb7.player.audio.browser.service.audioMediaLibraryServiceLogger
import com.ixletor.vstb7.util.getApplicationContext

@UnstableApi
internal class ServiceResolver {

    companion object {
        /**
         * Stays null until the getter first runs, then keeps the resolved class.
         */
        private var cachedServiceClass: Class<*>? = null

        val audioContentLibraryServiceClass: Class<*>
            get() {
                if (cachedServiceClass == null) {
                    cachedServiceClass = loadAudioContentLibraryServiceClass()
                }
                return cachedServiceClass!!
            }

        /**
         * True for AudioContentLibraryService itself or any subclass of it.
         */
        private fun isMediaLibraryService(serviceInfo: ServiceInfo): Boolean =
            AudioContentLibraryService::class.java.isAssignableFrom(
                Class.forName(serviceInfo.name)
            )

        private fun loadAudioContentLibraryServiceClass(): Class<*> {
            try {
                val packageInfo = getApplicationContext().packageManager.getPackageInfo(
                    getApplicationContext().packageName,
                    PackageManager.GET_SERVICES
                )
                // services is null when no services are declared, and the first matching entry is
                // returned.
                packageInfo.services?.forEach { service ->
                    if (isMediaLibraryService(service)) {
                        return Class.forName(service.name)
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                audioMediaLibraryServiceLogger.trace { "Exception Occurred while retrieving the Application's Service class ${e.printStackTrace()}" }
            }

            // Fallback used when nothing matches or the package lookup fails.
            return AudioContentLibraryService::class.java
        }
    }
}
