/*
 * Sends "AT SP 0", or a CommandModel's command text, through the library's protocol-command flow.
 * Unlike AddressResetProtocolCommand, ECUSwitchProtocolCommand and InterruptProtocolCommand,
 * getFormattedResult returns the adapter's reply from getResult() instead of null.
 */
package com.sollatec.smartobd.commands;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;
import com.sollatec.smartobd.model.CommandModel;

public class SelectProtocolAutoCommand extends ObdProtocolCommand {
    private CommandModel commandOBD = null;

    public SelectProtocolAutoCommand() {
        super("AT SP 0");
    }

    public SelectProtocolAutoCommand(SelectProtocolAutoCommand other) {
        super(other);
    }

    public SelectProtocolAutoCommand(CommandModel command) {
        super(command.getCommand());
        this.commandOBD = command;
    }


    @Override
    public String getFormattedResult() {
        return this.getResult();
    }

    @Override
    public String getName() {
        return "Select Protocol Auto";
    }
}
