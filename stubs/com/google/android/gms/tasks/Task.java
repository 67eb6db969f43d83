// Stand-in for GMS Tasks' Task (play-services-tasks): an already finished failure.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final Exception exception;

    Task(Exception exception) {
        this.exception = exception;
    }

    /**
     * The task is already complete, so the listener is called next on the main looper.
     */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }
}
