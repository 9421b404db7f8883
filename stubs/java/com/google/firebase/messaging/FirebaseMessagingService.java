// Stand-in for Firebase Cloud Messaging's service (the push service can't run here): a plain
// Service whose onMessageReceived a message is handed to.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /**
     * Firebase calls this for each message; this stub delivers none.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
