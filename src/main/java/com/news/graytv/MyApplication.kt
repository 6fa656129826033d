package com.news.graytv

import android.app.Application

/**
 * The app's Application, named in the manifest: the shared instance the video plugin reaches, and the
 * players' shared state set up at start.
 */
class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        NativeVideoPlayerState.init(this)
    }

    companion object {
        lateinit var instance: MyApplication
            private set
    }
}
