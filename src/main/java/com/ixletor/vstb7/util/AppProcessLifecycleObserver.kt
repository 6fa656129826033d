/*
 * Relays process-wide lifecycle events to registered AppLifecycleEventCallback instances. The
 * singleton adds itself as a ProcessLifecycleOwner observer on first access. It then maps
 * ON_START, ON_RESUME, ON_PAUSE and ON_STOP to the foreground, resumed, paused and background
 * callbacks. Callbacks live in one shared set, so registering the same instance twice still
 * delivers each event once.
 */
package com.ixletor.vstb7.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.ixletor.vstb7.internal.FoundationInternals

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

@Suppress("deprecation", "SpellCheckingInspection")
object AppProcessLifecycleObserver: LifecycleEventObserver {

    /**
     * Runs once, on first access to the object, but addObserver itself only happens later, when
     * the main thread runs the launched coroutine.
     */
    init
    {
        // Registering with the process lifecycle has to happen on the main thread
        MainScope().launch {
            ProcessLifecycleOwner.get().lifecycle.addObserver(AppProcessLifecycleObserver)
        }

    }
    /**
     * Insertion-ordered set with no locking; dispatch reads it on the main thread while register
     * and unregister may be called from anywhere.
     */
    private val appLifeCycleEventCallbacks = mutableSetOf<AppLifecycleEventCallback>()
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when(event){
            Lifecycle.Event.ON_START ->{
                FoundationInternals.logger.info { "onAppForeground" }
                // Iterating over a copy lets a callback register or unregister itself during
                // dispatch without a ConcurrentModificationException.
                appLifeCycleEventCallbacks.toSet().forEach {
                    it.onAppForeground()
                }
            }
            Lifecycle.Event.ON_RESUME ->{
                FoundationInternals.logger.info { "onAppResumed" }
                appLifeCycleEventCallbacks.toSet().forEach {
                    it.onAppResumed()
                }
            }
            Lifecycle.Event.ON_PAUSE ->{
                FoundationInternals.logger.info { "onAppPaused" }
                appLifeCycleEventCallbacks.toSet().forEach {
                    it.onAppPaused()
                }
            }
            Lifecycle.Event.ON_STOP ->{
                FoundationInternals.logger.info { "onAppBackground" }
                appLifeCycleEventCallbacks.toSet().forEach {
                    it.onAppBackground()
                }
            }
            else -> {}
        }
    }

    fun registerAppLifecycleEventCallback(callback: AppLifecycleEventCallback) {
        appLifeCycleEventCallbacks.add(callback)
    }

    fun unregisterAppLifecycleEventCallback(callback: AppLifecycleEventCallback){
        appLifeCycleEventCallbacks.remove(callback)
    }

}
