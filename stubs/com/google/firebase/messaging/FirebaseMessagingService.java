// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging is not
// served by a registry): the Service an app extends to receive FCM messages and new tokens. It
// binds to nothing; a test creates the subclass (e.g. Robolectric.buildService) and calls the
// callbacks the way FCM would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
