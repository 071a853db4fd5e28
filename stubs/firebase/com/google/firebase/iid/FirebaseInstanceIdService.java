// Stand-in for Firebase Instance ID's service, which no registry here serves: a Service that cannot
// be bound and whose onTokenRefresh does nothing until overridden. The token never changes, so
// nothing but a test calls it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
