/*
 * Stand-in for com.google.android.gms.tasks.Task (Play services tasks, not served as a jar here):
 * an already completed task. Like the real one it calls its listeners on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final boolean successful;

    public Task(boolean successful) { this.successful = successful; }

    public boolean isSuccessful() { return successful; }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
