/*
 * Drives the FCM test screen under Robolectric together with a created messaging service, and
 * checks the screen's two logs and the broadcast that a send emits. setUp builds the activity
 * through setup() before the service and looks up the edit field and both log views once, so every
 * test acts on the same screen and views. The send test ties the message id shown in the log line
 * to the extras of the emitted broadcast. The service tests call the service's callbacks directly
 * and read the screen's logs, so the screen must already exist when they run. tearDown destroys
 * the service, then walks the activity down through pause, stop and destroy.
 */
package com.sollatec.smartobd.controller;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sollatec.smartobd.R;
import com.sollatec.smartobd.fcm.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The FCM test screen. Without Google Play services FirebaseMessaging.send ends in a broadcast
 * to com.google.android.gms that nothing receives; the test reads the message from it. The
 * test's own calls on the service play FCM's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class FCMTestActivityTest {

    private ActivityController<FCMTestActivity> screen;
    private ServiceController<MyFirebaseMessagingService> service;
    private EditText edit;
    private TextView sent;
    private TextView received;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(FCMTestActivity.class).setup();
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create();
        edit = screen.get().findViewById(R.id.editText);
        sent = screen.get().findViewById(R.id.sendTxt);
        received = screen.get().findViewById(R.id.receivedTxt);
    }

    @After
    public void tearDown() {
        service.destroy();
        screen.pause().stop().destroy();
    }

    @Test
    public void sendWithTextSendsTheUpstreamMessageAndShowsTheSendLine() {
        edit.setText("hello car");
        screen.get().findViewById(R.id.sendButton).performClick();

        // The log text begins with a newline and an HH:MM:SS clock, and matches() demands that the
        // whole text be this one line; group 1 captures the id, so "\n10:20:30 Send: 12- hello
        // car" yields "12".
        Matcher line = Pattern.compile("\n\\d\\d:\\d\\d:\\d\\d Send: (\\d+)- hello car")
                .matcher(sent.getText().toString());
        // The log text is passed as the failure message, so a mismatch shows what was actually
        // written.
        assertTrue(sent.getText().toString(), line.matches());
        Intent upstream = sentUpstream().get(0);
        assertEquals("com.google.android.gcm.intent.SEND", upstream.getAction());
        assertEquals("YOUR_SENDER_ID@gcm.googleapis.com", upstream.getStringExtra("google.to"));
        // The same number must appear in both id extras and in the log, which proves the shown id
        // is the one that was sent.
        assertEquals(line.group(1), upstream.getStringExtra("google.message_id"));
        assertEquals(line.group(1), upstream.getStringExtra("msgId"));
        assertEquals("hello car", upstream.getStringExtra("message"));
        // The field is emptied only after a successful send.
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void sendWithEmptyTextShowsTheErrorAndSendsNothing() {
        screen.get().findViewById(R.id.sendButton).performClick();

        // getError() returns a CharSequence that may be null; String.valueOf turns a null into
        // "null", so a missing error fails this assertion instead of throwing.
        assertEquals("Please enter message", String.valueOf(edit.getError()));
        assertTrue(sentUpstream().isEmpty());
        // With nothing sent, no Send line is written either.
        assertEquals("", sent.getText().toString());
    }

    @Test
    public void onMessageSentShowsTheSentLine() {
        // The callback is invoked on the service alone, yet the line must appear in the activity's
        // log.
        service.get().onMessageSent("417");

        assertTrue(sent.getText().toString(),
                sent.getText().toString().matches("\n\\d\\d:\\d\\d:\\d\\d Sent: 417"));
    }

    @Test
    public void clearEmptiesBothLogs() {
        service.get().onMessageSent("417");
        Bundle bundle = new Bundle();
        bundle.putString("message", "engine on");
        // A RemoteMessage built from a bundle with a "message" key fills the received log, so
        // clear has something to empty.
        service.get().onMessageReceived(new RemoteMessage(bundle));
        edit.setText("half typed");

        screen.get().findViewById(R.id.clearButton).performClick();

        assertEquals("", sent.getText().toString());
        assertEquals("", received.getText().toString());
        assertEquals("", edit.getText().toString());
    }

    private static List<Intent> sentUpstream() {
        // Every broadcast the application sent during this test, in a list; the send test reads
        // the first one.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }
}
