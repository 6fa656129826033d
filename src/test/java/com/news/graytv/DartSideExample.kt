package com.news.graytv

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platformserver.PlatformServer
import java.nio.file.Files
import java.nio.file.Paths

/**
 * The Dart-side example: boots the app, sends each call of the JSON file named by -Dcalls (a path from the repository
 * root, or absolute), a list of {"channel", "method", "arguments"}, prints each reply and every call that the native
 * side makes to Dart, and the screens the app opens and closes. An entry {"waitMs": n} lets n ms of the app's time
 * pass. It starts the replacement platform server (stubs/platformserver), which also serves the media and ads;
 * "{server}" in an argument stands for its base URL. Not part of the test run; start it with
 * mvn -B -q test -Dtest=DartSideExample -Dcalls=examples/calls.json -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {
    @Test
    fun run() {
        val file = Paths.get(System.getProperty("repo.root", ".")).resolve(System.getProperty("calls", "examples/calls.json"))
        val calls = JSONArray(String(Files.readAllBytes(file)))
        val server = PlatformServer()
        val baseUrl = server.start()
        val dart = DartSide({ println("   Android: $it") }) { println("   native -> Dart: $it") }
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            if (call.has("waitMs")) {
                println("(${call.getLong("waitMs")} ms pass)")
                dart.idle(call.getLong("waitMs"))
                continue
            }
            val arguments = plain(call.opt("arguments"), baseUrl)
            println("${call.getString("channel")}.${call.getString("method")} $arguments")
            println("   -> " + dart.call(call.getString("channel"), call.getString("method"), arguments))
        }
        dart.close()
        server.stop()
    }

    /** JSON values as Flutter's standard codec hands Dart values on: maps, lists, numbers, strings, booleans, null. */
    private fun plain(value: Any?, baseUrl: String): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it), baseUrl) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it), baseUrl) }
        is String -> value.replace("{server}", baseUrl)
        JSONObject.NULL -> null
        else -> value
    }
}
