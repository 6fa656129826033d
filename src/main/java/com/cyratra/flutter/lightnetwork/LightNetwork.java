/*
 * Pairs an HttpManager with a LightNetworkState, both created once from the same context and
 * exposed through getters; TBLKustoHandler uses only the HttpManager.
 */
package com.cyratra.flutter.lightnetwork;

import android.content.Context;

public class LightNetwork {

    private com.cyratra.flutter.lightnetwork.protocols.http.HttpManager mHttpManager;
    private LightNetworkState mState;

    public LightNetwork(Context context) {
        mHttpManager = new com.cyratra.flutter.lightnetwork.protocols.http.HttpManager(context);
        mState = new LightNetworkState(context);
    }

    public com.cyratra.flutter.lightnetwork.protocols.http.HttpManager getHttpManager() {
        return mHttpManager;
    }

    public LightNetworkState getState() {
        return mState;
    }
}
