/*
 * MyFirebaseMessagingService posts this with the id of each message that Firebase reports as sent.
 */
package com.sollatec.smartobd.event;

public class TestFCMSentEvent {

    public final String data;

    public TestFCMSentEvent(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
