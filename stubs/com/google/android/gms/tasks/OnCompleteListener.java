// Stand-in for the push SDK (Firebase Cloud Messaging and the Play services Task it returns), which
// is not served here. Only the members the app's push code uses.
package com.google.android.gms.tasks;

/** Called on the main thread once a Task has finished, successfully or not. */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
