/*
 * Immutable message holding a request code, a result code and an untyped payload. It has the same
 * shape as ActivityToServiceEvent.
 */
package com.sollatec.smartobd.event;

public class ServiceToActivityEvent {

    private final int requestCode;
    private final int resultCode;

    /**
     * May hold any object or null, so the receiver must cast it to the type the sender used.
     */
    private final Object data;

    public ServiceToActivityEvent(int requestCode, int resultCode, Object data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        return "RequestCode=" + requestCode +
                " ResultCode=" + resultCode +
                " Data=" + data;
    }
}
