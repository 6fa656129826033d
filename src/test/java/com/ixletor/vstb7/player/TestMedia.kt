package com.ixletor.vstb7.player

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Media the player tests serve from 127.0.0.1, generated here rather than shipped. */
object TestMedia {
    /** 144-byte MPEG-1 Layer III frames, 32 kbit/s, 32 kHz mono: 36 ms each, silent payload. */
    /**
     * A DASH presentation of 10 s: AAC audio in English and Spanish (described only; no decoder
     * plays it here) and WebVTT subtitles in English and French, keyed by request path.
     */
    fun dashWithLanguages(): Map<String, ByteArray> {
        fun audio(lang: String) = "<AdaptationSet contentType=\"audio\" lang=\"$lang\" mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\">" +
            "<Representation id=\"a_$lang\" bandwidth=\"64000\" audioSamplingRate=\"44100\"><BaseURL>a_$lang.mp4</BaseURL>" +
            "<SegmentBase indexRange=\"0-99\"/></Representation></AdaptationSet>"
        fun text(lang: String) = "<AdaptationSet contentType=\"text\" lang=\"$lang\" mimeType=\"text/vtt\">" +
            "<Representation id=\"t_$lang\" bandwidth=\"256\"><BaseURL>$lang.vtt</BaseURL></Representation></AdaptationSet>"
        fun vtt(text: String) = "WEBVTT\n\n00:00:00.000 --> 00:00:10.000\n$text\n"
        val mpd = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" " +
            "mediaPresentationDuration=\"PT10S\" minBufferTime=\"PT2S\"><Period id=\"0\">" +
            audio("en") + audio("es") + text("en") + text("fr") + "</Period></MPD>"
        return mapOf("/stream.mpd" to mpd, "/en.vtt" to vtt("Hello"), "/fr.vtt" to vtt("Bonjour"))
            .mapValues { it.value.toByteArray() }
    }

    /** A JPEG sprite of [columns] x [rows] tiles of [width] x [height] pixels, made with the JDK's ImageIO. */
    fun sprite(columns: Int, rows: Int, width: Int, height: Int): ByteArray {
        val image = java.awt.image.BufferedImage(columns * width, rows * height, java.awt.image.BufferedImage.TYPE_INT_RGB)
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "jpg", it) }.toByteArray()
    }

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
