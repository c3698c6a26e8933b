/*
 * A fixed adapter setup command: the constructor hands the AT string to the library's
 * ObdProtocolCommand, which sends it and reads the reply, and getName gives the label the job
 * queue logs.
 */
package com.sollatec.smartobd.commands;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * Sends ELM327 "AT H1" to show the message headers, which the data commands skip when they
 * parse; getFormattedResult returns null, so callers must not display it.
 */
public class HeadersONCommand extends ObdProtocolCommand {

    public HeadersONCommand() {
        super("AT H1");
    }


    @Override
    public String getFormattedResult() {
        return null;
    }

    @Override
    public String getName() {
        return "Headers ON";
    }
}
