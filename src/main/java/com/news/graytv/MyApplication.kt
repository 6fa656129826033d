package com.news.graytv

import android.app.Application

/**
 * The app's Application, named in the manifest: the shared instance the video plugin reaches, the players'
 * shared state set up at start, and the QuickPlay authorization manager made once the Dart side has
 * configured QuickPlay.
 */
class MyApplication : Application() {
    var authorizationManager: QuickplayAuthorizationManager? = null
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        NativeVideoPlayerState.init(this)
    }

    /** (Re)builds the authorization manager from the QuickPlay configuration applied last. */
    fun initAuthorizationManager() {
        authorizationManager = QuickplayAuthorizationManager(this, QuickPlayServerConfig())
    }

    companion object {
        lateinit var instance: MyApplication
            private set
    }
}
