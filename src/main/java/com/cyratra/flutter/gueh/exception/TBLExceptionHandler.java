package com.cyratra.flutter.gueh.exception;

/**
 * A handler that TBLGlobalUncaughtExceptionHandler runs on an uncaught throwable it accepts.
 */
public interface TBLExceptionHandler {
    boolean isHandling(Throwable throwable);

    void handle(TBLExceptionData exceptionData);
}
