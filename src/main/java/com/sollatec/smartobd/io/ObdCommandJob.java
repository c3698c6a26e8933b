/*
 * Pairs an ObdCommand with the bookkeeping a queue needs: a number, empty until setId, and a state
 * that starts at NEW. The command is fixed at construction; only id and state change afterwards.
 */
package com.sollatec.smartobd.io;

import com.github.pires.obd.commands.ObdCommand;

/**
 * One command queued on a gateway service. The service numbers it when it is queued and sets its
 * state while it runs; the screens read the command's result and the state once it is posted.
 */
public class ObdCommandJob {

    /**
     * Null until the service numbers the job; a job that is never queued keeps null.
     */
    private Long id;
    private final ObdCommand command;
    /**
     * Set by the service's worker thread and read on the main thread.
     */
    private volatile ObdCommandJobState state;

    public ObdCommandJob(ObdCommand command) {
        this.id = null;
        this.command = command;
        this.state = ObdCommandJobState.NEW;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ObdCommand getCommand() {
        return command;
    }

    public ObdCommandJobState getState() {
        return state;
    }

    public void setState(ObdCommandJobState state) {
        this.state = state;
    }

    /**
     * NEW until the worker takes the job, RUNNING while the command runs, then FINISHED or one of
     * the failures: EXECUTION_ERROR (the adapter answered with an error or an answer that could not
     * be read), NOT_SUPPORTED (the car refused the request), BROKEN_PIPE (the link to the adapter
     * failed) and QUEUE_ERROR (the job could not be queued).
     */
    public enum ObdCommandJobState {
        NEW,
        RUNNING,
        FINISHED,
        EXECUTION_ERROR,
        BROKEN_PIPE,
        QUEUE_ERROR,
        NOT_SUPPORTED
    }
}
