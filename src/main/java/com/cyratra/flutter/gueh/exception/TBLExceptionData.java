package com.cyratra.flutter.gueh.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The parts of a throwable that exception handlers report: its message and its full stack trace,
 * causes included.
 */
public class TBLExceptionData {
    private final String mMessage;
    private final String mStackTrace;

    public TBLExceptionData(Throwable throwable) {
        mMessage = throwable.getMessage();
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        mStackTrace = stackTrace.toString();
    }

    public String getMessage() {
        return mMessage;
    }

    public String getStackTrace() {
        return mStackTrace;
    }
}
