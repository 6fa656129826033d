/*
 * Collects standalone helpers for time conversion, display and device information, result wrapping
 * and stack-trace text. Display and device queries obtain the Application through reflection on
 * ActivityThread in applicationContext, so they need an Application to exist in the process
 * already. The time parsers try a fixed list of patterns in UTC and return -1.0 when none matches.
 */
package com.ixletor.vstb7.util

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager

import androidx.annotation.UiThread

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.internal.FoundationInternals

import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

const val EMPTY_STRING = ""

const val MOBILE_DEVICE = "androidmobile"

const val ONE_SECOND_IN_MS = 1000

const val TABLET_DEVICE = "androidtablet"

const val TV_DEVICE = "androidtv"

/**
 * Same -1.0 that the time parsers return when parsing fails.
 */
const val UNKNOWN_DOUBLE_VAL = -1.0

/**
 * Unsigned hex with no prefix or padding, e.g. 255 gives "ff" and -1 gives "ffffffff".
 */
fun Int.hexString(): String = Integer.toHexString(this)

/**
 * @return Returns a [Pair] containing the display's width and height in pixels
 */
fun computeDisplayDimensions(): Pair<Int, Int> {
    val displayMetrics =  DisplayMetrics()
    // If the service or the default display is unavailable, the metrics keep their zero defaults
    // and (0, 0) is returned.
    val windowManager = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
    windowManager?.defaultDisplay?.getMetrics(displayMetrics)

    return Pair( displayMetrics.widthPixels, displayMetrics.heightPixels)
}

/**
 * @return Returns a [Result.Success] holding [data] if it is not null, otherwise a [Result.Failure] holding [error].
 * Throws if both are null.
 */
fun <T,R> convertToResult(data: T? = null, error: R? = null): Result<T,R>{
    // When both arguments are given, data wins and error is ignored.
    if(data != null)
        return Result.Success(data)

    requireNotNull(error)
    return Result.Failure(error)
}

fun epochTimeToIso8601UTCDate(epochTime: Long) : String
{
    // Only seconds precision is kept, e.g. an epochTime of 1500 becomes "1970-01-01T00:00:01Z".
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
    format.timeZone = TimeZone.getTimeZone("UTC")

    val utcTime = format.format(Date(epochTime))
    return utcTime
}

fun iso8601UTCDateToEpochTime(iso8601Date: String) : Long
{
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
    format.timeZone = TimeZone.getTimeZone("UTC")

    // Text that does not match throws ParseException; the trailing Z is matched literally, so
    // strings with other offsets are rejected.
    return checkNotNull(format.parse(iso8601Date)).time
}

fun parseTimeStringToMillisecondsInDouble(time: String): Double {

    val dateFormats = arrayOf(
            SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"    , Locale.getDefault()), // ISO 8601 with milliseconds
            SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'"        , Locale.getDefault()), // ISO 8601 without milliseconds
            SimpleDateFormat( "HH:mm:ss.SSSS"    , Locale.getDefault()), // 4-digit milliseconds without date
            SimpleDateFormat( "HH:mm:ss"        , Locale.getDefault()), // Standard time without date
            SimpleDateFormat( "HH:mm"            , Locale.getDefault()), // Hours and minutes only
            SimpleDateFormat( "HH"               , Locale.getDefault())  // Hours only
    )

    // Patterns are tried in array order. parse only needs a matching prefix, so the first pattern
    // whose prefix fits wins.
    for (format in dateFormats) {
        try {
            format.timeZone = TimeZone.getTimeZone("UTC")
            val date = format.parse(time)
            if (date != null) {
                // date.time is in milliseconds and dividing by 1000.0 gives seconds, e.g. "01:00"
                // fails the first four patterns, parses with "HH:mm" to 3600000 ms and returns
                // 3600.0.
                return (date.time / 1000.0)
            }
            // A null result ends the search at once rather than trying later patterns.
            return -1.0
        } catch (exception: Exception) {
            // Each failed pattern is logged at trace level before the next one is tried.
            FoundationInternals.logger.trace { exception.localizedMessage?.let { "$it for date format ${format.toPattern()}" } }
        }
    }
    return -1.0
}

fun parseTimeStringFormatToMillisecondsInDouble(time: String): Double {
    // LocalTime.parse accepts ISO local times such as "01:30" or "01:30:15.5"; nanoseconds of day
    // are truncated to milliseconds, so "00:00:01.5" gives 1500.0.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // API level 26 (Android O) and above
        return try {
            val localTime = LocalTime.parse(time)
            (TimeUnit.NANOSECONDS.toMillis(localTime.toNanoOfDay())).toDouble()
        } catch (e: Exception) {
            FoundationInternals.logger.trace { e.localizedMessage?.let { "$it for time $time" } }
            return -1.0
        }
    }
    else {
        // Below API 26, date.time in UTC is already milliseconds since midnight, e.g. "01:00"
        // gives 3600000.0; unlike LocalTime, a bare hour such as "05" is accepted here.
        val dateFormats = arrayOf(
            SimpleDateFormat("HH:mm:ss.SSSS", Locale.getDefault()), // 4-digit milliseconds without date
            SimpleDateFormat("HH:mm:ss", Locale.getDefault()), // Standard time without date
            SimpleDateFormat("HH:mm", Locale.getDefault()), // Hours and minutes only
            SimpleDateFormat("HH", Locale.getDefault())  // Hours only
        )

        for (format in dateFormats) {
            try {
                format.timeZone = TimeZone.getTimeZone("UTC")
                val date = format.parse(time)
                if (date != null) {
                    return (date.time.toDouble())
                }
                return -1.0
            } catch (exception: Exception) {
                FoundationInternals.logger.trace { exception.localizedMessage?.let { "$it for date format ${format.toPattern()}" } }
            }
        }
        return -1.0
    }
}

fun formatTimeInHHMMSS(timeMs: Long) :String
{
    // Hours are not wrapped at 24, e.g. 90061000 ms gives "25:01:01".
    return String.format("%02d:%02d:%02d",
        TimeUnit.MILLISECONDS.toHours(timeMs),
        TimeUnit.MILLISECONDS.toMinutes(timeMs) % 60,
        TimeUnit.MILLISECONDS.toSeconds(timeMs) % 60)
}

fun Throwable.stackTraceString() : String
{
    val sw = StringWriter()
    val pw = PrintWriter(sw)
    printStackTrace(pw) // Print the stack trace to the PrintWriter
    return sw.toString() // Return the string representation of the stack trace
}


@get:SuppressLint("PrivateApi")
@get:UiThread
val applicationContext : Context
    get() {
        // Uses the hidden static ActivityThread.currentApplication, so invoke takes a null
        // receiver; a null result makes the cast throw, and the lookup repeats on every access.
        val activityThreadClass = Class.forName("android.app.ActivityThread")
        val currentApplicationMethod = activityThreadClass.getMethod("currentApplication")
        val application = currentApplicationMethod.invoke(null) as Application
        return  application.applicationContext
    }


/**
 * @return Returns the device type: [TV_DEVICE], [TABLET_DEVICE] or [MOBILE_DEVICE]
 */
@get:SuppressLint("PrivateApi")
@get:UiThread
val deviceType : String
    get() {
        val context = applicationContext

        // Checks run in order: the leanback feature means TV; otherwise a device without a phone
        // radio is reported as TABLET_DEVICE, even if it is a handset.
        return when {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> TV_DEVICE
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).phoneType == TelephonyManager.PHONE_TYPE_NONE -> TABLET_DEVICE
            else -> MOBILE_DEVICE
        }
    }
