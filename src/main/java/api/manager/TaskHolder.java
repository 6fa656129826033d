package api.manager;

/**
 * Pairs an API client key with a task source; each holder creates its own new task source.
 */
public final class TaskHolder {
    public final ApiClientKey key;
    public final com.google.android.gms.tasks.f_2 taskSource;

    public TaskHolder(ApiClientKey key) {
        this.taskSource = new com.google.android.gms.tasks.f_2<>();
        this.key = key;
    }

    public final ApiClientKey getKey() {
        return this.key;
    }

    public final com.google.android.gms.tasks.f_2 getTaskSource() {
        return this.taskSource;
    }
}
