/*
 * Drives MyFirebaseMessagingService by calling onMessageReceived directly with three
 * RemoteMessages built from Bundles, then checks the notification manager and the open
 * FCMTestActivity. The activity is set up first so its receivedTxt view exists when the service
 * reports each message, while the service controller is only created. Notification ids 1 to 3
 * follow delivery order. The test checks each notification's content text and the "data" extra of
 * its content intent, along with the timestamped lines added to the screen. The finally block
 * tears down both controllers even when an assertion fails.
 */
package com.sollatec.smartobd.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sollatec.smartobd.R;
import com.sollatec.smartobd.controller.FCMTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * FCM's servers can't be had here: the test's own call of onMessageReceived plays the delivery.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void eachMessageIsNotifiedUnderTheNextIdAndShownAsReceived() {
        ActivityController<FCMTestActivity> screen = Robolectric.buildActivity(FCMTestActivity.class).setup();
        ServiceController<MyFirebaseMessagingService> service =
                Robolectric.buildService(MyFirebaseMessagingService.class).create();
        try {
            // This message carries only the "from" key, with neither a "message" key nor a
            // notification body. Its toString is reused later as the expected fallback text, so
            // this same instance must be the one delivered.
            RemoteMessage neither = message();
            service.get().onMessageReceived(message("message", "engine on"));
            // "gcm.n.e" set to "1" makes RemoteMessage treat the bundle as a notification message,
            // so the text comes from "gcm.n.body" and not from a data key.
            service.get().onMessageReceived(message("gcm.n.e", "1", "gcm.n.body", "door open"));
            service.get().onMessageReceived(neither);

            ShadowNotificationManager notifications = shadowOf((NotificationManager)
                    RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
            // Three deliveries give three notifications under ids 1, 2 and 3, one per message in
            // the order sent.
            assertEquals(3, notifications.size());
            assertEquals("engine on", shadowOf(notifications.getNotification(1)).getContentText());
            assertEquals("door open", shadowOf(notifications.getNotification(2)).getContentText());
            // each notification opens the app with its own message
            assertEquals("engine on", data(notifications.getNotification(1)));
            assertEquals("door open", data(notifications.getNotification(2)));
            assertEquals("NOT PROCESSED DATA: " + neither,
                    shadowOf(notifications.getNotification(3)).getContentText());

            String received = ((TextView) screen.get().findViewById(R.id.receivedTxt)).getText().toString();
            // Each received line is a newline, a time of three two-digit groups, then "Recd: " and
            // the text. Pattern.matches must match the whole text, so the view may hold nothing
            // else.
            String time = "\n\\d\\d:\\d\\d:\\d\\d Recd: ";
            // Pattern.quote is needed because the message's toString contains characters such as
            // dots that are special in a regex.
            assertTrue(received, Pattern.matches(time + "engine on" + time + "door open"
                    + time + Pattern.quote(neither.toString()), received));
        } finally {
            service.destroy();
            screen.pause().stop().destroy();
        }
    }

    /**
     * Reads the "data" extra of the Intent saved inside the notification's PendingIntent, through
     * Robolectric's shadow.
     */
    private static String data(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("data");
    }

    /**
     * Reads the arguments in pairs as key then value, so an odd count would index past the end.
     * Every message also gets a "from" sender.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "123456789012");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }
}
