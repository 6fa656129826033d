package com.ixletor.vstb7.util

import android.content.Context

/**
 * Function forms of [applicationContext] and [deviceType], as their callers use them.
 */
fun getApplicationContext(): Context = applicationContext

fun getDeviceType(): String = deviceType
