// Stand-in for play-services-base's GoogleApi under its R8 name in the project's copy: writes run on the api's client,
// on the api's looper.
package com.google.android.gms.common.api;

import android.os.DeadObjectException;
import android.os.Looper;

import com.google.android.gms.common.api.internal.a_2;

public class e_2 {
    private final Looper looper;
    private final Api.AnyClient client;

    public e_2(Looper looper, Api.AnyClient client) {
        this.looper = looper;
        this.client = client;
    }

    @SuppressWarnings("unchecked")
    public <A extends Api.AnyClient, T extends a_2<? extends Result, A>> T doWrite(T apiMethod) {
        try {
            apiMethod.s((A) this.client);
        } catch (DeadObjectException e) {
            // s has already failed the method.
        }
        return apiMethod;
    }

    public Looper getLooper() {
        return this.looper;
    }
}
