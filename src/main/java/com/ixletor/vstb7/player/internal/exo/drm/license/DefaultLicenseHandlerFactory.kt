/*
 * Chooses a license handler for a media type and DRM scheme, and builds an HTTP data source
 * factory. Handler choice is a nested when over type and scheme. The companion's
 * initHttpDataSourceFactory picks the first network stack the device supports, in a fixed order of
 * preference.
 */
package com.ixletor.vstb7.player.internal.exo.drm.license

import android.content.Context
import android.net.http.HttpEngine
import android.os.Build
import android.os.ext.SdkExtensions

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.HttpEngineDataSource
import androidx.media3.datasource.cronet.CronetDataSource
import androidx.media3.datasource.cronet.CronetUtil

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.util.getApplicationContext

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.Executors

import org.chromium.net.CronetEngine

@UnstableApi
class DefaultLicenseHandlerFactory(private val drmDelegate: DRMDelegate,
                                   private val logger: Logger) : LicenseHandlerFactory {

    override fun createLicenseHandler(mediaType: MediaType, drmScheme: DRMScheme): LicenseHandler =
        when (mediaType) {
            MediaType.DASH -> {
                when(drmScheme) {
                    DRMScheme.WIDEVINE -> {
                        DashWidevineLicenseHandler(drmDelegate,logger)
                    }
                    else -> NoOpLicenseHandler()
                }
            }
            else -> NoOpLicenseHandler()
        }

    companion object {

        internal fun initHttpDataSourceFactory(): HttpDataSource.Factory {
            val context: Context = getApplicationContext()
            // Preferred path is the platform HttpEngine, used when the SDK is at least 30 and the
            // S extension version is 7 or higher; each call builds a new engine and a new
            // single-thread executor.
            if (Build.VERSION.SDK_INT >= 30 && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) >= 7) {
                val httpEngine = HttpEngine.Builder(context).build()
                return HttpEngineDataSource.Factory(httpEngine, Executors.newSingleThreadExecutor())
            }
            // Provides a Cronet engine when one is available.
            val cronetEngine: CronetEngine? = CronetUtil.buildCronetEngine(context)
            if (cronetEngine != null) {
                return CronetDataSource.Factory(cronetEngine, Executors.newSingleThreadExecutor())
            }
            // Falls back to DefaultHttpDataSource, installing a default cookie handler
            // for the HttpURLConnection requests it issues.
            val cookieManager = CookieManager()
            // CookieHandler.setDefault is process-wide, so this branch replaces the default cookie
            // handler for all HttpURLConnection use in the app, accepting cookies only from the
            // server that set them.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
            CookieHandler.setDefault(cookieManager)
            return DefaultHttpDataSource.Factory()
        }
    }

}
