/*
 * A static holder through which every poster and subscriber shares one Bus, created when the class
 * loads; the private constructor prevents outside instances.
 */
package com.sollatec.smartobd.helper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the one Otto bus of the app. ThreadEnforcer.ANY lets services and FCM callbacks post from
 * worker threads; subscribers are called on the posting thread.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
