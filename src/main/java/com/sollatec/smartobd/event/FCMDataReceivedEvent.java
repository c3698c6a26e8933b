/*
 * Carries the message value of one FCM data payload, posted by MyFirebaseMessagingService.
 */
package com.sollatec.smartobd.event;

public class FCMDataReceivedEvent {

    public final String data;

    public FCMDataReceivedEvent(String data) {
        this.data = data;
    }

    public String getData() {
        return this.data;
    }
}
