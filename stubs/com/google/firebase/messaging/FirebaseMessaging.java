// Stand-in for the push SDK (Firebase Cloud Messaging), which is not served here. Only the members
// the app's push code uses.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands out this installation's push token. The token is made once, from random bytes, and kept in
 * the app's preferences, so it stays the same until the app's data is cleared.
 */
public final class FirebaseMessaging {
    private static final String PREFERENCES_NAME = "com.google.firebase.messaging";
    private static final String TOKEN_KEY = "fcm_token";
    private static final Object LOCK = new Object();
    private static FirebaseMessaging instance;

    private final Context applicationContext;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "firebase-messaging-token");
        thread.setDaemon(true);
        return thread;
    });

    private FirebaseMessaging(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** The instance of the default FirebaseApp; throws when FirebaseApp.initializeApp has not run. */
    public static FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        synchronized (LOCK) {
            if (instance == null) {
                instance = new FirebaseMessaging(app.getApplicationContext());
            }
            return instance;
        }
    }

    /** The installation's token, read (or made on first use) on a background thread. */
    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                source.setResult(readOrCreateToken());
            } catch (Exception error) {
                source.setException(error);
            }
        });
        return source.getTask();
    }

    private String readOrCreateToken() {
        SharedPreferences preferences =
                applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String stored = preferences.getString(TOKEN_KEY, null);
        if (stored != null && !stored.isEmpty()) {
            return stored;
        }
        // Shaped like a real token: an installation id, a colon and a long random secret.
        String token = randomUrlSafe(16) + ":" + randomUrlSafe(96);
        if (!preferences.edit().putString(TOKEN_KEY, token).commit()) {
            throw new IllegalStateException("Could not store the push token.");
        }
        return token;
    }

    private static String randomUrlSafe(int byteCount) {
        byte[] bytes = new byte[byteCount];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
