/*
 * Keeps queued api methods and task sources, each with a boolean, in synchronized WeakHashMaps. An
 * entry can disappear once its key is no longer strongly referenced elsewhere.
 */
package api.manager;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the calls a connection has queued, each with its flag, until they complete.
 */
public final class PendingCallTracker {
    public final Map<com.google.android.gms.common.api.internal.a_2, Boolean> pendingMethods = Collections.synchronizedMap(new WeakHashMap<>());
    public final Map<TaskCompletionSource, Boolean> pendingTasks = Collections.synchronizedMap(new WeakHashMap<>());

    public final void trackApiMethod(com.google.android.gms.common.api.internal.a_2 method, boolean flag) {
        if (!method.j()) {
            this.pendingMethods.put(method, flag);
        }
    }

    public final void trackTask(TaskCompletionSource taskSource, boolean flag) {
        this.pendingTasks.put(taskSource, flag);
        // With Runnable::run as the executor, the removal runs on the thread that completes the
        // task. The entry is dropped as soon as the task finishes, whether it succeeds or fails.
        taskSource.getTask().addOnCompleteListener(Runnable::run, task -> this.pendingTasks.remove(taskSource));
    }
}
