package com.cyratra.flutter.lightnetwork;

import android.content.Context;

/**
 * The state that a LightNetwork keeps beside its HttpManager: the application context it was made
 * with.
 */
public class LightNetworkState {

    private final Context mApplicationContext;

    public LightNetworkState(Context context) {
        mApplicationContext = context.getApplicationContext();
    }
}
