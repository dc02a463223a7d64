// Stand-in for the push SDK (Firebase Cloud Messaging and the Play services Task it returns), which
// is not served here. Only the members the app's push code uses.
package com.google.android.gms.tasks;

/** The producer side of a Task: finishes it with a result or an error. */
public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.finish(result, null);
    }

    public void setException(Exception error) {
        task.finish(null, error);
    }
}
