/*
 * A setup command for the adapter: the base class sends the AT string given to its constructor and
 * reads the reply, and getName labels it in the queue's log.
 */
package com.sollatec.smartobd.commands;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * Sends ELM327 "AT AL" to allow messages longer than 7 bytes; getFormattedResult returns null, so
 * callers must not display it.
 */
public class LongMessageCommand extends ObdProtocolCommand {

    public LongMessageCommand() {
        super("AT AL");
    }


    @Override
    public String getFormattedResult() {
        return null;
    }

    @Override
    public String getName() {
        return "Long Message";
    }
}
