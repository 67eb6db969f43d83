// Stand-in for GMS Tasks' Tasks (play-services-tasks).
package com.google.android.gms.tasks;

public final class Tasks {

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<>(e);
    }
}
