/*
 * Reads an input stream to its end, either as raw bytes or as newline-joined text, buffering the
 * whole content in memory.
 */
package com.cyratra.flutter.lightnetwork.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamUtils {
    public static byte[] getByteArrFromIS(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] bytesBuffer = new byte[1024];
        int read;
        // Copies up to 1024 bytes per read until read returns -1 at end of stream; this method
        // leaves the stream open for the caller to close.
        while ( (read = inputStream.read(bytesBuffer,0,bytesBuffer.length) ) != -1) {
            byteArrayOutputStream.write(bytesBuffer,0,read);
        }
        byteArrayOutputStream.flush();
        return byteArrayOutputStream.toByteArray();
    }

    public static String getStringFromIS(InputStream inputStream) throws IOException {
        StringBuilder result = new StringBuilder();
        // InputStreamReader here decodes with the platform default charset.
        BufferedReader inputStreamBufferReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = inputStreamBufferReader.readLine()) != null) {
            result.append(line);
            // Every line gets a trailing newline, so text without a final newline gains one, CRLF
            // endings become plain newlines, and empty input gives an empty string.
            result.append("\n");
        }
        // Closing the reader also closes the passed-in stream.
        inputStreamBufferReader.close();
        return result.toString();
    }
}
