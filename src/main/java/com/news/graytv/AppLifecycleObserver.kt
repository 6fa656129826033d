package com.news.graytv

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Observes app lifecycle events to reset autoplay state when app comes to foreground.
 */
@Instrumented
class AppLifecycleObserver : DefaultLifecycleObserver {
    
    override fun onCreate(owner: LifecycleOwner) {}
    
    /**
     * Registered on ProcessLifecycleOwner, so this runs when the app's first activity starts. Any
     * unmute from the previous foreground session is discarded.
     */
    override fun onStart(owner: LifecycleOwner) {
        // When app comes to foreground, reset sessionMuted = true
        NativeVideoPlayerState.setSessionMuted(true)
        LogInstrumentation.d("NativeVideoPlayerState", "App foregrounded - sessionMuted reset to true")
    }
    
    override fun onResume(owner: LifecycleOwner) {}
    
    override fun onPause(owner: LifecycleOwner) {}
    
    override fun onStop(owner: LifecycleOwner) {}
    
    override fun onDestroy(owner: LifecycleOwner) {}
}
