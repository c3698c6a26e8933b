/*
 * Sends a header-setting adapter command, "AT SH DA 60 F1" by default or a CommandModel's command
 * text, through the library's protocol-command handling. It yields no value: getFormattedResult
 * returns null.
 */
package com.sollatec.smartobd.commands;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;
import com.sollatec.smartobd.model.CommandModel;

public class ECUSwitchProtocolCommand extends ObdProtocolCommand {
    private CommandModel commandOBD = null;

    public ECUSwitchProtocolCommand() {
        super("AT SH DA 60 F1");
    }

    public ECUSwitchProtocolCommand(ECUSwitchProtocolCommand other) {
        super(other);
    }

    public ECUSwitchProtocolCommand(CommandModel command) {
        super(command.getCommand());
        this.commandOBD = command;
    }


    @Override
    public String getFormattedResult() {
        return null;
    }

    @Override
    public String getName() {
        return "ECU Switch";
    }
}
