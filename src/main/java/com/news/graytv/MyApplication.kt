package com.news.graytv

import android.app.Application

/**
 * The app's Application, named in the manifest. The video plugin's start-up (the shared instance and the
 * QuickPlay authorization manager) joins here with that plugin.
 */
class MyApplication : Application()
