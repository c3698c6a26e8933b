/*
 * Receives Firebase Cloud Messaging callbacks and turns each incoming message into bus events,
 * plus a system notification when nothing handles it. The service registers on the shared Otto bus
 * in onCreate and unregisters in onDestroy, so while it is alive it can both post events and
 * receive DeadEvent. A data payload's message value is posted as FCMDataReceivedEvent. If no
 * subscriber takes that event, onDeadEvent shows it as a notification.
 */
package com.sollatec.smartobd.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.otto.DeadEvent;
import com.squareup.otto.Subscribe;
import com.sollatec.smartobd.R;
import com.sollatec.smartobd.constants.Constants;
import com.sollatec.smartobd.controller.SplashActivity;
import com.sollatec.smartobd.event.FCMDataReceivedEvent;
import com.sollatec.smartobd.event.TestFCMReceivedEvent;
import com.sollatec.smartobd.event.TestFCMSentEvent;
import com.sollatec.smartobd.helper.BusProvider;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFCMService";

    /**
     * Assigned in onCreate. sendNotification reads it without a null check, so it must be set
     * before any notification is built.
     */
    private SharedPreferences mAppPrefs;

    @Override
    public void onCreate() {
        super.onCreate();
        BusProvider.getInstance().register(this);
        mAppPrefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onMessageSent(String msgID) {
        Log.i(TAG, "onMessageSent: " + msgID);
        BusProvider.getInstance().post(new TestFCMSentEvent(msgID));
    }

    @Override
    public void onSendError(String msgID, Exception exception) {
        // Send failures are only logged. No event is posted, so bus listeners never learn of them.
        Log.e(TAG, "onSendError: " + msgID);
        Log.e(TAG, "Exception: " + exception);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "onMessageReceived From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        Map<String, String> data = remoteMessage.getData();
        // Three cases are checked in order: a data payload with a message key, then a notification
        // with a non-empty body, then a fallback that shows the whole RemoteMessage text. Every
        // branch ends by posting TestFCMReceivedEvent.
        if (data != null && data.containsKey("message")) {
            String message = data.get("message");
            Log.v(TAG, "onMessageReceived Data: " + message);
            // A data message becomes a notification only through onDeadEvent, and only when
            // nothing on the bus subscribes to FCMDataReceivedEvent.
            checkReceivedMsg(message);
            BusProvider.getInstance().post(new TestFCMReceivedEvent(message));
        } else if (remoteMessage.getNotification() != null && !TextUtils.isEmpty(remoteMessage.getNotification().getBody())) {

            Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
            // Notification bodies are shown directly rather than through the bus.
            sendNotification(remoteMessage.getNotification().getBody());
            BusProvider.getInstance().post(new TestFCMReceivedEvent(remoteMessage.getNotification().getBody()));
        } else {
            sendNotification("NOT PROCESSED DATA: " + remoteMessage.toString());
            BusProvider.getInstance().post(new TestFCMReceivedEvent(remoteMessage.toString()));
        }
    }

    @Subscribe
    public void onDeadEvent(DeadEvent deadEvent) {
        Log.w(TAG, "deadEvent: " + deadEvent.toString());
        if (deadEvent.event instanceof FCMDataReceivedEvent) {
            Log.i(TAG, "deadEvent: Send Notification" + ((FCMDataReceivedEvent) deadEvent.event).getData());
            sendNotification(((FCMDataReceivedEvent) deadEvent.event).getData());
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("data", messageBody);
        // The counter is read from app_prefs with a default of 0, so a first read gives id 1. The
        // incremented value serves as both the request code and the notification id.
        int notifyID = mAppPrefs.getInt("notification_id", 0);
        notifyID = notifyID + 1;
        // FLAG_ONE_SHOT lets this PendingIntent fire only once. The request code is the
        // notification's own id, so each notification keeps its own message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyID /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Ids above 100000 wrap to 1. A read value of 100000 becomes 100001, so the notification
        // is posted as id 1 and 1 is stored, while the PendingIntent above still used 100001.
        notificationManager.notify(notifyID > 100000 ? 1 : notifyID, notificationBuilder.build());
        mAppPrefs.edit().putInt(Constants.NOTIFICATION_LOCAL_ID, notifyID > 100000 ? 1 : notifyID).apply();
    }

    /**
     * Only posts the message to the bus. Its content is handled by subscribers to
     * FCMDataReceivedEvent, or by onDeadEvent when there are none.
     */
    private void checkReceivedMsg(String msg) {
        BusProvider.getInstance().post(new FCMDataReceivedEvent(msg));
    }
}
