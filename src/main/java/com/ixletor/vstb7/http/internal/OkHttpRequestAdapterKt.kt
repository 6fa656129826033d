/*
 * Turns an arbitrary body value into an OkHttp RequestBody. convertToOkHttpRequestBody checks the
 * value's runtime type in a fixed order (Unit, String, ByteArray, BufferedSource, FormRequestBody)
 * and passes it to the matching private factory. Any other value is serialised as JSON with the
 * Moshi adapter for the given Type. Each factory returns an anonymous RequestBody, or a FormBody,
 * whose writeTo streams the value when OkHttp sends the request.
 */
@file:JvmName("OkHttpRequestAdapterKt")

package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.FormRequestBody
import com.squareup.moshi.JsonAdapter
import java.lang.reflect.Type
import kotlin.text.Charsets
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource

/**
 * Only the else branch uses type; in the other cases the runtime class decides. None of those
 * branches passes a content type, so their bodies go out with a null media type.
 */
@SuppressWarnings("unchecked")
internal fun <T> T.convertToOkHttpRequestBody(type: Type): RequestBody {
    /* Main entry-point for all RequestBody creation from T */
    return when (this) {
        is Unit -> toEmptyOkHttpRequestBody()
        is String -> this.toOkHttpRequestBody()
        is ByteArray -> this.toOkHttpRequestBody()
        is BufferedSource -> this.toOkHttpRequestBody()
        is FormRequestBody -> this.toOkHttpFormRequestBody()
        else -> Util.moshi.adapter<T>(type)!!.toOkHttpRequestBody(value = this)
    }
}

private fun FormRequestBody.toOkHttpFormRequestBody(): RequestBody {
    /* okhttp3.FormBody is a concrete sub-type of okhttp3.RequestBody */
    val okHttpRequestBuilder = FormBody.Builder()

    // An empty form fails here with IllegalArgumentException before any field is added.
    require(this.count > 0)
    for (i in 0 until this.count) {
        val (name, value) = this.formFieldEntryAt(i)
        // Each field has its own encoded flag: encoded fields are added as given, and FormBody
        // escapes the others.
        if (this.isFormFieldEncoded(i)) {
            okHttpRequestBuilder.addEncoded(name, value)
        } else {
            okHttpRequestBuilder.add(name, value)
        }
    }
    return okHttpRequestBuilder.build()
}

private fun toEmptyOkHttpRequestBody(contentType: MediaType? = null): RequestBody {
    return object : RequestBody() {
        /**
         * The length is zero and writeTo does nothing, so a Unit body sends no bytes.
         */
        override fun contentLength() = 0L
        override fun contentType() = contentType
        override fun writeTo(sink: BufferedSink) = Unit
    }
}

private fun String.toOkHttpRequestBody(contentType: MediaType? = null): RequestBody {
    var mediaType = contentType
    var charset = Charsets.UTF_8
    // Worked case: "text/plain" has no charset, so it becomes "text/plain; charset=utf-8" and
    // UTF-8 is used. "text/plain; charset=ISO-8859-1" keeps its header and is encoded in that
    // charset. With no media type, the text is encoded as UTF-8 and no media type is sent.
    if (mediaType != null) {
        val resolved = mediaType.charset()
        if (resolved == null) {
            mediaType = "$mediaType; charset=utf-8".toMediaTypeOrNull()
        } else {
            charset = resolved
        }
    }
    val bytes = this.toByteArray(charset)
    return bytes.toOkHttpRequestBody(mediaType, 0, bytes.size)
}

/**
 * There is no contentLength override, so OkHttp sees the default -1 (unknown length).
 * readByteString consumes the source, so a second writeTo gets only what is left.
 */
private fun BufferedSource.toOkHttpRequestBody(contentType: MediaType? = null, byteCount: Long = -1L): RequestBody {
    return object : RequestBody() {
        override fun contentType() = contentType
        override fun writeTo(sink: BufferedSink) {
            // A negative byte count reads the whole source
            if (byteCount < 0L) {
                sink.write(this@toOkHttpRequestBody.readByteString())
                return
            }
            sink.write(this@toOkHttpRequestBody.readByteString(byteCount))
        }
    }
}


private fun ByteArray.toOkHttpRequestBody(contentType: MediaType? = null, offset: Int = 0, byteCount: Int = this.size): RequestBody {
    // The check runs once, at creation, against the full array size. The array is captured, not
    // copied, so changes to it before sending change what is written.
    Util.checkOffsetAndCount(this.size.toLong(), offset.toLong(), byteCount.toLong())
    return object : RequestBody() {
        override fun contentType() = contentType
        // The length is the slice size: with offset 2 and byteCount 3 on a 10-byte array, it
        // reports 3 and writes bytes 2 to 4.
        override fun contentLength() = byteCount.toLong()
        override fun writeTo(sink: BufferedSink) {
            sink.write(this@toOkHttpRequestBody, offset, byteCount)
        }
    }
}

private fun <T> JsonAdapter<T>.toOkHttpRequestBody(contentType: MediaType? = "application/json".toMediaTypeOrNull(), value: T): RequestBody {
    return object : RequestBody() {
        override fun contentType() = contentType
        /**
         * The length is measured by serialising the whole value into a throwaway buffer, so toJson
         * runs here and again in writeTo for each send.
         */
        override fun contentLength(): Long = try {
            Buffer().use { buffer ->
                this@toOkHttpRequestBody.toJson(buffer, value)
                buffer.size
            }
        } catch (ioException: Throwable) {
            /* Don't throw from here, we have this.writeTo that will manage re-throwing IOException for us!
             * Make contentLength to just return -1 which implies "unknown content length.
             * This is safe because Java HTTP client will check the return value of length() method
             * and If it happens to get a -1, it just sends the request using Chunked Transfer Encoding
             * */
            -1
        }
        /**
         * Any error from toJson here reaches OkHttp as a failure of the send.
         */
        override fun writeTo(sink: BufferedSink) = this@toOkHttpRequestBody.toJson(sink, value)
    }
}
