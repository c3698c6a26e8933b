/*
 * A setup command with no data to decode: the library base class sends the fixed AT string and
 * reads the adapter's reply, and this class adds only its name.
 */
package com.sollatec.smartobd.commands;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * Sends ELM327 "AT WS", a warm start that initialises the chip again while keeping the baud rate;
 * getFormattedResult returns null, so callers must not display it.
 */
public class InitializeCommand extends ObdProtocolCommand {

    public InitializeCommand() {
        super("AT WS");
    }


    @Override
    public String getFormattedResult() {
        return null;
    }

    @Override
    public String getName() {
        return "Initialize";
    }
}
