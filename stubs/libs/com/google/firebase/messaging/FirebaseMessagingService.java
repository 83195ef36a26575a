// Stand-in for Google's push service (Firebase Cloud Messaging): a plain Service; a push is
// delivered by calling onMessageReceived, which only Google's server does on a device.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
