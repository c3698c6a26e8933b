/*
 * Lists the error texts an adapter response may contain, each read through getValue.
 */
package com.sollatec.smartobd.enums;

public enum OBDResponseErrorType {
    UNABLE_TO_CONNECT_EXCEPTION("UNABLETOCONNECT"),
    BUS_INIT_EXCEPTION("BUS INIT... ERROR"),
    MISUNDERSTOOD_COMMAND_EXCEPTION("?"),
    NO_DATA_EXCEPTION("NO DATA"),
    STOPPED_EXCEPTION("STOPPED"),
    UNKNOWN_ERROR_EXCEPTION("ERROR"),
    /**
     * Unlike the others this text is a pattern: 0[0-9] covers 00 to 09, as in 7F 03 12.
     */
    UNSUPPORTED_COMMAND_EXCEPTION("7F 0[0-9] 12");

    private final String value;

    OBDResponseErrorType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}
