/*
 * Immutable holder of one string, exposed as a public final field and through getData.
 */
package com.sollatec.smartobd.event;

public class SMSReceivedEvent {

    public final String data;

    public SMSReceivedEvent(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
