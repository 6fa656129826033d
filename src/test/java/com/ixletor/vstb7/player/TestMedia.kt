package com.ixletor.vstb7.player

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Media the player tests serve from 127.0.0.1, generated here rather than shipped. */
object TestMedia {
    /** 144-byte MPEG-1 Layer III frames, 32 kbit/s, 32 kHz mono: 36 ms each, silent payload. */
    fun mp3(seconds: Int): ByteArray {
        val frame = ByteArray(144).also {
            it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x18; it[3] = 0xC0.toByte()
        }
        val frames = seconds * 1000 / 36
        return ByteArray(frames * frame.size).also { out ->
            repeat(frames) { frame.copyInto(out, it * frame.size) }
        }
    }
}

/** Drives the main looper (and the fake clock) in 20 ms steps until [condition] holds or 10 s pass. */
fun runMainLooperUntil(condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(2)
    }
    return true
}
