/*
 * Sends the "AT D" adapter command through the library's protocol-command flow; it yields no
 * value, so getFormattedResult returns null and callers must handle that.
 */
package com.sollatec.smartobd.commands;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

public class AddressResetProtocolCommand extends ObdProtocolCommand {

    public AddressResetProtocolCommand() {
        super("AT D");
    }

    public AddressResetProtocolCommand(AddressResetProtocolCommand other) {
        super(other);
    }


    @Override
    public String getFormattedResult() {
        return null;
    }

    @Override
    public String getName() {
        return "Address Reset";
    }
}
