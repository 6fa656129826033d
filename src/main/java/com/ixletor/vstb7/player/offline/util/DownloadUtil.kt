/*
 * Lazily builds the shared objects that offline playback uses: a database provider, a storage
 * directory, a non-evicting cache inside it, and HTTP and read-only cached data source factories.
 * Each value is created on first access and reused afterwards. dataSourceFactory pulls in
 * httpDataSourceFactory and downloadCache, which in turn pull in downloadDirectory and
 * databaseProvider. The HTTP stack is chosen once: the platform HttpEngine when available,
 * otherwise Cronet, otherwise the default HTTP stack with a process-wide cookie manager.
 */
package com.ixletor.vstb7.player.offline.util

import android.net.http.HttpEngine
import android.os.Build
import android.os.ext.SdkExtensions

import androidx.media3.common.util.UnstableApi
import androidx.media3.database.DatabaseProvider
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.HttpEngineDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.cronet.CronetDataSource
import androidx.media3.datasource.cronet.CronetUtil

import com.ixletor.vstb7.util.getApplicationContext

import java.io.File
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.Executors

@UnstableApi
internal class DownloadUtil {

    companion object {

        private const val DOWNLOAD_CONTENT_DIRECTORY = "qp_downloads"

        internal val databaseProvider: DatabaseProvider by lazy {
            StandaloneDatabaseProvider(getApplicationContext())
        }

        internal val downloadDirectory: File by lazy {
            // External app storage can be unavailable and return null, so internal storage is the
            // fallback; the choice is fixed at first access.
            getApplicationContext().getExternalFilesDir(null) ?: getApplicationContext().filesDir
        }

        internal val downloadCache: Cache by lazy {
            val downloadContentDirectory = File(downloadDirectory, DOWNLOAD_CONTENT_DIRECTORY)

            // NoOpCacheEvictor never deletes entries to make room, so cached download data stays
            // on disk.
            SimpleCache(downloadContentDirectory, NoOpCacheEvictor(), databaseProvider)
        }

        internal val httpDataSourceFactory: HttpDataSource.Factory by lazy {
            initHttpDataSourceFactory()
        }

        internal val dataSourceFactory: DataSource.Factory by lazy {
            val upstreamFactory = DefaultDataSource.Factory(getApplicationContext(), httpDataSourceFactory)
            buildReadOnlyCacheDataSource(upstreamFactory, downloadCache)
        }

        /** Returns a [DataSource] factory with the given upstream data source factory and cache.  */
        private fun buildReadOnlyCacheDataSource(
            upstreamFactory: DataSource.Factory, cache: Cache
        ): CacheDataSource.Factory {
            return CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        }

        private fun initHttpDataSourceFactory(): HttpDataSource.Factory {

            val applicationContext = getApplicationContext()

            // HttpEngine needs Android R or later with S extension level 7 or higher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) >= 7) {
                return HttpEngineDataSource.Factory(HttpEngine.Builder(applicationContext).build(), Executors.newSingleThreadExecutor())
            }

            val cronetEngine = CronetUtil.buildCronetEngine(applicationContext)

            if (cronetEngine != null) {
                return CronetDataSource.Factory(cronetEngine, Executors.newSingleThreadExecutor())
            } else {

                val cookieManager = CookieManager()
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
                // This sets the default cookie handler for the whole process and accepts cookies
                // only from the server that was requested.
                CookieHandler.setDefault(cookieManager)

                return DefaultHttpDataSource.Factory()
            }
        }

    }

}
