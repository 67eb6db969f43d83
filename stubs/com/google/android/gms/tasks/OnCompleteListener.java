// Stand-in for GMS Tasks' OnCompleteListener (play-services-tasks).
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
