/*
 * Read access to a response payload: its type, length, stream and bytes.
 */
package com.ixletor.vstb7.http

import java.io.InputStream

public interface ResponseBody {

    public fun contentType(): String

    public fun contentLength(): Long

    public fun byteStream(): InputStream

    public fun bytes(): ByteArray
}
