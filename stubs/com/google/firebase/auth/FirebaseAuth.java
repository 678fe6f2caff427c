// Stand-in for Firebase Auth (no sign-in service can be had here): signs in any email with a
// non-empty password, the uid derived from the email; one signed-in state per app process.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private static Object owner;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || owner != app) {
            instance = new FirebaseAuth();
            owner = app;
        }
        return instance;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> result = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            // Empty input fails the returned task here, whereas Firebase throws
            // IllegalArgumentException from the call itself.
            if (email.trim().isEmpty() || password.isEmpty()) {
                result.setException(new IllegalArgumentException("email and password are required"));
                return;
            }
            byte[] name = email.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
            // Any non-empty password signs in here, whereas Firebase checks the pair with its
            // server.
            currentUser = new FirebaseUser(UUID.nameUUIDFromBytes(name).toString().replace("-", "").substring(0, 28));
            result.setResult(new AuthResult());
        });
        return result.getTask();
    }
}
