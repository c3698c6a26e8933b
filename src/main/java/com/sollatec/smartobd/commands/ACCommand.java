/*
 * Reads the air-conditioning state and reports it as "ON"/"OFF" or "true"/"false". A command built
 * from a CommandModel sends the model's command text, reads the reply through
 * Utils.customReadRawData and converts it through Utils.performCalculationsFromCommand. The other
 * constructors send "ATMT30" and inspect two fixed characters of the reply read by the library.
 * Both readRawData and performCalculations choose their branch by whether commandOBD is set.
 */
package com.sollatec.smartobd.commands;

import com.github.pires.obd.commands.ObdCommand;
import com.sollatec.smartobd.enums.OBDCommandNames;
import com.sollatec.smartobd.model.CommandModel;
import com.sollatec.smartobd.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class ACCommand extends ObdCommand {

    /**
     * Starts false, so "OFF" is shown until a reading succeeds or when parsing fails.
     */
    private boolean ac;
    private CommandModel commandOBD = null;

    public ACCommand() {
        super("ATMT30");
    }

    /**
     * Only the base command state is passed to super; commandOBD stays null, so the copy uses the
     * fixed-offset parsing.
     */
    public ACCommand(ACCommand other) {
        super(other);
    }

    public ACCommand(CommandModel command) {
        super(command.getCommand());
        this.commandOBD = command;
    }


    @Override
    protected void performCalculations() {
        if (commandOBD != null) {
            String value = Utils.performCalculationsFromCommand(getResult(), commandOBD);
            try {
                // Only the value 1 means on; any other integer gives false, and a non-numeric
                // value is caught, keeping the earlier state.
                ac = Integer.parseInt(value) == 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Characters 9 and 10 of the reply; a reply shorter than 11 characters throws here.
            // For example, "A0" gives off and "40" gives on.
            String parsedValueOF = getResult().substring(9, 11);

            if (parsedValueOF.startsWith("A")) {
                ac = false;
            } else {
                ac = true;
            }
        }
    }

    @Override
    public String getFormattedResult() {
        return ac ? "ON" : "OFF";
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(ac);
    }

    @Override
    public String getName() {
        return OBDCommandNames.AC.getValue();
    }

    @Override
    protected void readRawData(InputStream in) throws IOException {
        // Needs commandOBD.getQType() to be non-null; a QType of "S" in any case passes true,
        // along with the model's offset and this command's name.
        if (commandOBD != null)
            rawData = Utils.customReadRawData(in, getName(), commandOBD.getQType().equalsIgnoreCase("S"), commandOBD.getOffset());
        else
            super.readRawData(in);
    }
}
