/*
 * Reads the driver seat-belt state with the same default request as DoorCommand, "22 70 20", but
 * from a different spot in the reply, characters 46 and 47. The int starts at -1 and is 0 or 1
 * after built-in parsing. getFormattedResult maps 1 to "ON" and everything else to "OFF". A
 * CommandModel switches reading and conversion to the Utils helpers.
 */
package com.sollatec.smartobd.commands;

import com.github.pires.obd.commands.ObdCommand;
import com.sollatec.smartobd.enums.OBDCommandNames;
import com.sollatec.smartobd.model.CommandModel;
import com.sollatec.smartobd.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class DriverSeatBeltCommand extends ObdCommand {
    private int seatBelt = -1;
    private CommandModel commandOBD = null;

    public DriverSeatBeltCommand() {
        super("22 70 20");
    }

    public DriverSeatBeltCommand(DriverSeatBeltCommand other) {
        super(other);
    }


    public DriverSeatBeltCommand(CommandModel command) {
        super(command.getCommand());
        this.commandOBD = command;
    }


    @Override
    protected void performCalculations() {
        if (commandOBD != null) {
            String value = Utils.performCalculationsFromCommand(getResult(), commandOBD);
            try {
                // A non-integer value is caught and printed, keeping the previous state.
                seatBelt = Integer.parseInt(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String parsedValue = getResult().substring(46, 48);
            // "10" gives 0 ("OFF") and any other pair gives 1, e.g. "00" shows "ON"; a reply
            // shorter than 48 characters throws.
            if (parsedValue.equalsIgnoreCase("10")) {
                seatBelt = 0;
            } else {
                seatBelt = 1;
            }
        }
    }

    @Override
    public String getFormattedResult() {
        return getSeatBelt() == 1 ? "ON" : "OFF";
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(getSeatBelt());
    }

    @Override
    public String getName() {
        return OBDCommandNames.SEAT_BELT.getValue();
    }

    public int getSeatBelt() {
        return seatBelt;
    }

    @Override
    protected void readRawData(InputStream in) throws IOException {
        // Needs a non-null QType on the model; "S" in any case selects true for customReadRawData,
        // together with the model's offset.
        if (commandOBD != null)
            rawData = Utils.customReadRawData(in, getName(), commandOBD.getQType().equalsIgnoreCase("S"), commandOBD.getOffset());
        else
            super.readRawData(in);
    }
}
