/*
 * Sends the single-character command "r" through the library's protocol-command flow; it yields no
 * value, so getFormattedResult returns null.
 */
package com.sollatec.smartobd.commands;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

public class InterruptProtocolCommand extends ObdProtocolCommand {

    public InterruptProtocolCommand() {
        super("r");
    }

    public InterruptProtocolCommand(InterruptProtocolCommand other) {
        super(other);
    }


    @Override
    public String getFormattedResult() {
        return null;
    }

    @Override
    public String getName() {
        return "Interrupt";
    }
}
