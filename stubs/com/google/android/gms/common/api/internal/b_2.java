// Stand-in for play-services-base's GoogleApiManager under its R8 names in the project's copy: the per-api connections
// by key (c) and the handler they run on (f).
package com.google.android.gms.common.api.internal;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b_2 {
    private final Map<Object, h_2> connections = new ConcurrentHashMap<>();
    private final Handler handler;

    public b_2(Looper looper) {
        this.handler = new Handler(looper);
    }

    public final Map<Object, h_2> c() {
        return this.connections;
    }

    public final Handler f() {
        return this.handler;
    }
}
