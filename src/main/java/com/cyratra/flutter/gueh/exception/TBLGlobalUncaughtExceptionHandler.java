package com.cyratra.flutter.gueh.exception;

import android.content.Context;

import com.cyratra.flutter.handlers.TBLKustoHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the global uncaught-exception handler (GUEH). start installs the handler that
 * getGUEHBehaviour returns as the default one, keeping the previous default in
 * mAndroidDefaultHandler. Every instance reports uncaught throwables to Kusto.
 */
public abstract class TBLGlobalUncaughtExceptionHandler {
    protected static final String TAG = "TBLGlobalUncaughtExceptionHandler";
    protected Thread.UncaughtExceptionHandler mAndroidDefaultHandler;
    protected Throwable mLastThrownException;
    protected final List<TBLExceptionHandler> mTBLExceptionHandlerList = new CopyOnWriteArrayList<>();

    public TBLGlobalUncaughtExceptionHandler(Context appContext) {
        mTBLExceptionHandlerList.add(new TBLKustoExceptionHandler(new TBLKustoHandler(appContext)));
    }

    public abstract Thread.UncaughtExceptionHandler getGUEHBehaviour();

    public void start() {
        mAndroidDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(getGUEHBehaviour());
    }

    /**
     * The same throwable object coming back means this handler was reached again for one failure,
     * as happens when start ran twice and the previous default is this handler's own behaviour.
     */
    protected boolean checkSameException(Throwable current, Throwable last) {
        return current == last;
    }
}
