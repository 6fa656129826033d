package com.news.graytv

import android.app.Activity
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/**
 * The Dart side of the app, played under Robolectric: it starts MainActivity (Robolectric has made MyApplication),
 * sends method calls on any channel as Flutter would, and hands each call that native code makes to Dart on a
 * channel it has used to [heard]. While it waits it also plays Android's part for the other activities the app
 * starts: it runs each one and destroys it once it has finished, telling [screens].
 */
class DartSide(private val screens: (String) -> Unit = {}, private val heard: (String) -> Unit) {
    /** The Flutter activity's controller, to take the app to the background and back as Android would. */
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = main.get()
    private val messenger: BinaryMessenger = activity.flutterEngine.dartExecutor.dartMessenger
    private val listening = mutableSetOf<String>()

    /** The activities the app started that are running. */
    val started = mutableListOf<ActivityController<out Activity>>()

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
        while (reply.get() == null && System.nanoTime() < end) step()
        return reply.get() ?: "no reply within $timeout"
    }

    /** Lets [millis] pass, as Dart does between calls: on the main looper's clock and for the app's other threads. */
    fun idle(millis: Long) = repeat((millis / 50).toInt()) { step(50) }

    /** Lets time pass until [done] holds, at most [millis]; false if it never did. */
    fun until(millis: Long = 30_000, done: () -> Boolean): Boolean {
        repeat((millis / 50).toInt()) { if (done()) return true; step(50) }
        return done()
    }

    /** Closes the app's screens as Android would, the Flutter activity last (its engine detaches the plugins). */
    fun close() {
        started.forEach { it.pause().stop().destroy() }
        started.clear()
        main.pause().stop().destroy()
    }

    private fun step(realMillis: Long = 5) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(realMillis)
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: break
            val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            if (screen == MainActivity::class.java) continue
            screens("started ${screen.simpleName} ${intent.extras?.let { e -> e.keySet().sorted().associateWith { e.get(it) } }}")
            started += Robolectric.buildActivity(screen, intent).setup()
        }
        started.filter { it.get().isFinishing }.forEach {
            it.pause().stop().destroy()
            started.remove(it)
            screens("closed ${it.get().javaClass.simpleName}")
        }
    }
}
