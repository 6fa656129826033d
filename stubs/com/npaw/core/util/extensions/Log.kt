// Stand-in for the NPAW plugin's log (not served): writes to the Android log at or above the level
// the plugin was started with.
package com.npaw.core.util.extensions

object Log {
    enum class Level { SILENT, ERROR, WARNING, INFO, DEBUG, VERBOSE }

    var level = Level.ERROR

    fun log(at: Level, message: String) {
        if (at != Level.SILENT && at <= level) android.util.Log.println(android.util.Log.DEBUG, "NPAW", message)
    }
}
