/*
 * MyFirebaseMessagingService posts this with the text of every received message, whichever branch
 * handled it.
 */
package com.sollatec.smartobd.event;

public class TestFCMReceivedEvent {

    public final String data;

    public TestFCMReceivedEvent(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
