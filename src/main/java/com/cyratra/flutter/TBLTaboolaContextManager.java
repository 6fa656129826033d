package com.cyratra.flutter;

import android.content.Context;

/**
 * Holds the application context for code that is not handed one, such as Kusto requests.
 */
public class TBLTaboolaContextManager {
    private static final TBLTaboolaContextManager sInstance = new TBLTaboolaContextManager();
    private volatile Context mApplicationContext;

    public static TBLTaboolaContextManager getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mApplicationContext = context.getApplicationContext();
    }

    /**
     * Null until init has run.
     */
    public Context getApplicationContext() {
        return mApplicationContext;
    }
}
