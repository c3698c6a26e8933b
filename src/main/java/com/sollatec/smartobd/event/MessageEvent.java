/*
 * Immutable holder of one string, read as the public field or through getData.
 */
package com.sollatec.smartobd.event;

public class MessageEvent {

    public final String data;

    public MessageEvent(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
