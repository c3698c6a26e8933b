/*
 * The callback a gateway service uses to hand each posted job to a screen.
 */
package com.sollatec.smartobd.io;

/**
 * Implemented by the screens that show the results of the jobs run by a gateway service.
 */
public interface ObdProgressListener {

    void stateUpdate(final ObdCommandJob job);
}
