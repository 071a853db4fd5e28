// Stand-in for Firebase Cloud Messaging's service, which no registry here serves: a Service that
// cannot be bound and whose onMessageReceived does nothing until overridden. No server pushes to
// it; a test calls onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
