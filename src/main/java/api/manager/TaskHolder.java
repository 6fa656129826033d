/*
 * Pairs an ApiClientKey with a TaskCompletionSource created fresh for each holder, so each
 * holder's task is settled independently.
 */
package api.manager;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class TaskHolder {
    public final ApiClientKey key;
    public final TaskCompletionSource taskSource;

    public TaskHolder(ApiClientKey key) {
        this.taskSource = new TaskCompletionSource<>();
        this.key = key;
    }

    public final ApiClientKey getKey() {
        return this.key;
    }

    public final TaskCompletionSource getTaskSource() {
        return this.taskSource;
    }
}
