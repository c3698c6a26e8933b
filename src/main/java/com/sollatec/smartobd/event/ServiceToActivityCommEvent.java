/*
 * An immutable message posted on the bus: the three values are fixed in the constructor and read
 * back through getters.
 */
package com.sollatec.smartobd.event;

/**
 * Connection outcome from a service to an activity. Status 0 means not connected, and an exception
 * with it means the connection failed; any other status means connected.
 */
public class ServiceToActivityCommEvent {

    private final int status;
    private final String message;
    private final Exception exception;

    /**
     * Message and exception may be null; a connected event carries a null exception, as in
     * BackgroundService's (1, "Connected", null).
     */
    public ServiceToActivityCommEvent(int status, String message, Exception exception) {
        this.status = status;
        this.message = message;
        this.exception = exception;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }
}
