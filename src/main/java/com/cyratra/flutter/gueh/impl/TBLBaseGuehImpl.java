/*
 * Installs the uncaught-exception behaviour for the process on top of the base handler. Each
 * uncaught throwable is offered to every registered TBLExceptionHandler whose isHandling accepts
 * it, wrapped in a new TBLExceptionData, and is then passed on to the Android default handler held
 * by the superclass. The last throwable is kept in superclass state, so the same exception
 * arriving again ends the process instead of being handled a second time.
 */
package com.cyratra.flutter.gueh.impl;

import android.content.Context;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.cyratra.flutter.gueh.exception.TBLExceptionData;
import com.cyratra.flutter.gueh.exception.TBLExceptionHandler;
import com.cyratra.flutter.gueh.exception.TBLGlobalUncaughtExceptionHandler;

public class TBLBaseGuehImpl extends TBLGlobalUncaughtExceptionHandler {

    public TBLBaseGuehImpl (Context appContext) {
        super(appContext);
    }

    @Override
    public Thread.UncaughtExceptionHandler getGUEHBehaviour() {
        return new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // A null throwable skips the handler list and goes straight to the default
                // handler.
                if (throwable == null) {
                    mAndroidDefaultHandler.uncaughtException(thread, throwable);
                    return;
                }
                // If the same exception arrives twice in a row, the process exits with status 0 to
                // break the handler loop.
                if (checkSameException(throwable, mLastThrownException)) {
                    LogInstrumentation.d(TAG, "taboolaExceptionHandler | GUEH.start() found current handler to be GUEH, avoiding looping error.");
                    System.exit(0);
                }
                // Recorded before the handlers run, so the repeat check above sees it on the next
                // call.
                mLastThrownException = throwable;
                for (TBLExceptionHandler exceptionHandler : mTBLExceptionHandlerList) {
                    if (exceptionHandler.isHandling(throwable)) {
                        exceptionHandler.handle(new TBLExceptionData(throwable));
                    }
                }

                // Since shouldReturnEventToSystem returns true, the default handler receives the
                // throwable after the registered handlers have run.
                if (shouldReturnEventToSystem()) {
                    LogInstrumentation.d(TAG, "Returning the following exception to prior exception handler: " + throwable.getLocalizedMessage());
                    mAndroidDefaultHandler.uncaughtException(thread, throwable);
                } else {
                    System.exit(0);
                }
            }
        };
    }

    /**
     * function that determines whether the exception should be handle by the system exception handler.
     * currently always returns true.
     *
     * @return whether to let the system handle the caught exception
     */
    private boolean shouldReturnEventToSystem() {
        return true;
    }
}
