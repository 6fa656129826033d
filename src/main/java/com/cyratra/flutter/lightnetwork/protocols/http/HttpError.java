/*
 * Holds an HTTP error's status code and message. toString prints "NA" for a missing code, so
 * HttpError("timeout") gives "Http error! Code (NA), HttpResponse message: timeout."
 */
package com.cyratra.flutter.lightnetwork.protocols.http;

public class HttpError {
    private static final int NO_CODE = -1;
    public String mMessage;
    public int mCode;

    public HttpError(String msg) {
        this(NO_CODE, msg);
    }

    public HttpError(int code, String msg) {
        this.mCode = code;
        this.mMessage = msg;
    }

    @Override
    public String toString() {
        String codeStr = mCode == NO_CODE ? "NA" : String.valueOf(mCode);
        String msgStr = mMessage == null ? "" : mMessage;

        return String.format("Http error! Code (%s), HttpResponse message: %s.",
                codeStr, msgStr);
    }
}
