// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging is not served by a
// registry): hands out the device's FCM registration token as a play-services Task. The token is
// whatever the test has set; with none set the task fails, as FCM does on a device without Google
// services, so that the SDK falls back to HMS.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private static volatile String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Test hook: the registration token this device has; null means none can be issued. */
    public static void setToken(String newToken) {
        token = newToken;
    }

    /**
     * Returns a completed task; FCM's completes later, after fetching the token.
     */
    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        String current = token;
        if (current == null || current.isEmpty()) {
            source.setException(new IOException("FCM registration token not available"));
        } else {
            source.setResult(current);
        }
        return source.getTask();
    }
}
