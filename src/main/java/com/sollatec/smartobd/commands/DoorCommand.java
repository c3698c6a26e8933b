/*
 * Reads a door state as an int, -1 until read, and shows 1 as "ON" and any other value as "OFF".
 * Without a CommandModel it sends "22 70 20" and checks two fixed characters of the reply. With
 * one, it sends the model's command, reads through Utils.customReadRawData and converts through
 * Utils.performCalculationsFromCommand.
 */
package com.sollatec.smartobd.commands;

import com.github.pires.obd.commands.ObdCommand;
import com.sollatec.smartobd.enums.OBDCommandNames;
import com.sollatec.smartobd.model.CommandModel;
import com.sollatec.smartobd.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class DoorCommand extends ObdCommand {

    private int door = -1;
    private CommandModel commandOBD = null;

    public DoorCommand() {
        super("22 70 20");
    }

    /**
     * Only the base state is copied; commandOBD stays null, so the copy parses with the fixed
     * offsets.
     */
    public DoorCommand(DoorCommand other) {
        super(other);
    }

    public DoorCommand(CommandModel command) {
        super(command.getCommand());
        this.commandOBD = command;
    }


    @Override
    protected void performCalculations() {
        if (commandOBD != null) {
            String value = Utils.performCalculationsFromCommand(getResult(), commandOBD);
            try {
                // Any integer from the model's calculation is stored as-is, so values other than 1
                // show "OFF"; a non-integer is caught and the old value kept.
                door = Integer.parseInt(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Characters 94 and 95 of the reply; exactly "20" (any case) gives 0, any other pair
            // gives 1, e.g. "21" gives 1 and shows "ON". A reply shorter than 96 characters
            // throws.
            String parsedValue = getResult().substring(94, 96);
            if (parsedValue.equalsIgnoreCase("20")) {
                door = 0;
            } else {
                door = 1;
            }
        }
    }

    @Override
    public String getFormattedResult() {
        // The unread value -1 also shows as "OFF".
        return getDoor() == 1 ? "ON" : "OFF";
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(getDoor());
    }

    @Override
    public String getName() {
        return OBDCommandNames.DOOR.getValue();
    }

    public int getDoor() {
        return door;
    }

    @Override
    protected void readRawData(InputStream in) throws IOException {
        if (commandOBD != null)
            rawData = Utils.customReadRawData(in, getName(), commandOBD.getQType().equalsIgnoreCase("S"), commandOBD.getOffset());
        else
            super.readRawData(in);
    }
}
