/*
 * Stand-in for the Flutter Firebase messaging service (the push service): it hands each message
 * on to the app's Dart side as a broadcast of its data, and throws on an intent that carries no
 * message.
 */
package io.flutter.plugins.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FlutterFirebaseMessagingService extends Service {
    public static final String ACTION_REMOTE_MESSAGE = "io.flutter.plugins.firebase.messaging.MESSAGE";
    public static final String EXTRA_MESSAGE_ID = "google.message_id";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || extras.getString(EXTRA_MESSAGE_ID) == null) {
            throw new IllegalArgumentException("Not a message intent: " + intent);
        }
        sendBroadcast(new Intent(ACTION_REMOTE_MESSAGE).setPackage(getPackageName()).putExtras(extras));
    }
}
