/*
 * Wraps one ObdCommandJob so it can be posted as an event. The constructor stores the reference it
 * is given.
 */
package com.sollatec.smartobd.event;

import com.sollatec.smartobd.io.ObdCommandJob;

public class OBDResultEvent {

    public final ObdCommandJob data;

    public OBDResultEvent(ObdCommandJob data) {
        this.data = data;
    }

    public ObdCommandJob getData() {
        return data;
    }
}
