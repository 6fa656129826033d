package com.cyratra.flutter.gueh.exception;

import com.cyratra.flutter.handlers.TBLKustoHandler;
import com.cyratra.flutter.kusto.TBLEventLengthLimitExceeded;
import com.cyratra.flutter.kusto.TBLGlobalException;
import com.cyratra.flutter.utils.TBLStringUtil;

/**
 * Reports every uncaught throwable to Kusto as an UncaughtException event. When its message and
 * stack trace are too long for the GET url that carries the event, only their size is sent, as an
 * EVENT_SIZE_EXCEED event.
 */
public class TBLKustoExceptionHandler implements TBLExceptionHandler {
    /**
     * UTF-8 bytes of message plus stack trace above which only the size is sent: the whole event
     * travels in a GET url, which servers commonly cap at 8 KB.
     */
    static final int MAX_EVENT_SIZE = 4096;
    private final TBLKustoHandler mKustoHandler;

    public TBLKustoExceptionHandler(TBLKustoHandler kustoHandler) {
        mKustoHandler = kustoHandler;
    }

    @Override
    public boolean isHandling(Throwable throwable) {
        return true;
    }

    @Override
    public void handle(TBLExceptionData exceptionData) {
        if (TBLStringUtil.measureStringSize(exceptionData.getStackTrace(), exceptionData.getMessage()) > MAX_EVENT_SIZE) {
            mKustoHandler.sendEventToKusto(new TBLEventLengthLimitExceeded(exceptionData), null);
        } else {
            mKustoHandler.sendEventToKusto(new TBLGlobalException(exceptionData), null);
        }
    }
}
