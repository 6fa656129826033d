// Stand-in for play-services-base's BasePendingResult as the project's R8-renamed copy calls it (the served class
// hides these members): a result that is set once, whether it is ready (j), and the listener it is released to (n).
package com.google.android.gms.common.api.internal;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public abstract class BasePendingResult<R extends Result> {
    @Nullable
    private volatile R result;
    @Nullable
    private volatile Object releaseListener;

    protected abstract R createFailedResult(Status status);

    final synchronized void setResult(R result) {
        if (this.result != null) {
            throw new IllegalStateException("Results have already been set");
        }
        this.result = result;
    }

    /** Whether the result is set. */
    public final boolean j() {
        return this.result != null;
    }

    /** Sets the listener that the result is released to; null clears it. */
    public final void n(@Nullable Object listener) {
        this.releaseListener = listener;
    }
}
