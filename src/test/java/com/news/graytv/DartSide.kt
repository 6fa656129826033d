package com.news.graytv

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/**
 * The Dart side of the app, played under Robolectric: it starts MainActivity (Robolectric has made MyApplication),
 * sends method calls on any channel as Flutter would, and hands each call that native code makes to Dart on a
 * channel it has used to [heard].
 */
class DartSide(private val heard: (String) -> Unit) {
    private val messenger: BinaryMessenger =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor.dartMessenger
    private val listening = mutableSetOf<String>()

    /** Sends one call and waits for its reply: "success <value>", "error <code>: <message>" or "not implemented". */
    fun call(channel: String, method: String, arguments: Any? = null, timeout: Duration = Duration.ofSeconds(30)): String {
        if (listening.add(channel)) {
            MethodChannel(messenger, channel).setMethodCallHandler { call, result ->
                heard("$channel.${call.method} ${call.arguments}")
                result.success(null)
            }
        }
        val reply = AtomicReference<String>()
        MethodChannel(messenger, channel).invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = reply.set("success $result")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply.set("error $errorCode: $errorMessage")
            override fun notImplemented() = reply.set("not implemented")
        })
        // Replies may come later from the main looper (run here on Robolectric's clock) or from other threads.
        val end = System.nanoTime() + timeout.toNanos()
        while (reply.get() == null && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (reply.get() == null) Thread.sleep(5)
        }
        return reply.get() ?: "no reply within $timeout"
    }
}
