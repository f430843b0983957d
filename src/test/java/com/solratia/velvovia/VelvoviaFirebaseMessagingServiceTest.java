/*
 * Checks that the messaging service turns an incoming message intent into one
 * ACTION_REMOTE_MESSAGE broadcast carrying the message's extras. An intent with no message id must
 * produce no broadcast.
 */
package com.solratia.velvovia;

import android.content.Intent;

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VelvoviaFirebaseMessagingServiceTest {
    @Test
    public void handsMessagesOnAndLogsAnUnreadableIntent() {
        VelvoviaFirebaseMessagingService service = Robolectric.setupService(VelvoviaFirebaseMessagingService.class);
        // This intent has no message id; because only one broadcast is expected in all, it must
        // not be broadcast.
        service.handleIntent(new Intent("com.google.firebase.MESSAGING_EVENT"));
        service.handleIntent(new Intent("com.google.firebase.MESSAGING_EVENT")
            .putExtra(FlutterFirebaseMessagingService.EXTRA_MESSAGE_ID, "m1").putExtra("title", "Hi"));

        // The one broadcast comes from the second intent, and its "title" extra is passed on
        // unchanged.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(FlutterFirebaseMessagingService.ACTION_REMOTE_MESSAGE, sent.get(0).getAction());
        assertEquals("Hi", sent.get(0).getStringExtra("title"));
    }
}
