// Stand-in for play-services-tasks' TaskCompletionSource under its R8 name in the project's copy: hands on to it.
package com.google.android.gms.tasks;

public class f_2<T> extends TaskCompletionSource<T> {
    /** Fails the task, unless it is already complete. */
    public final boolean d(Exception exception) {
        return trySetException(exception);
    }
}
