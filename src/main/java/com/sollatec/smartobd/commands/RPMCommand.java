/*
 * Reads engine speed in revolutions per minute as an int, -1 until read, under the library's
 * engine-RPM name. The built-in path sends "01 0C" and reads four characters whose start shifts
 * with SmartObdConfig.getHeaderLength(), so the header length must match the reply's layout. The
 * CommandModel path reads through Utils.customReadRawData and truncates the parsed float to an
 * int.
 */
package com.sollatec.smartobd.commands;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.enums.AvailableCommandNames;
import com.sollatec.smartobd.config.SmartObdConfig;
import com.sollatec.smartobd.model.CommandModel;
import com.sollatec.smartobd.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class RPMCommand extends ObdCommand {

    private int rpm = -1;
    private CommandModel commandOBD = null;

    public RPMCommand() {
        super("01 0C");
    }

    public RPMCommand(RPMCommand other) {
        super(other);
    }

    public RPMCommand(CommandModel command) {
        super(command.getCommand());
        this.commandOBD = command;
    }


    @Override
    protected void performCalculations() {
        if (commandOBD != null) {
            String value = Utils.performCalculationsFromCommand(getResult(), commandOBD);
            try {
                // Fractions are truncated; non-numeric text is caught and printed, leaving the old
                // value.
                rpm = (int) Float.parseFloat(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Skips 6 characters plus the header length; e.g. with a header length of 0 the window
            // is characters 6 to 9, so the reply needs at least 10 characters.
            int start = 6 + SmartObdConfig.getHeaderLength();
            // Integer division by 4 drops the remainder; e.g. if the four characters convert to
            // 6904, rpm is 1726.
            rpm = SmartObdConfig.getDecimalFromHex(getResult().substring(start, start + 4)) / 4;
        }
    }

    @Override
    public String getFormattedResult() {
        // E.g. "1726 RPM"; before a reading it shows "-1 RPM".
        return String.format("%d %s", rpm, getResultUnit());
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(rpm);
    }

    @Override
    public String getName() {
        return AvailableCommandNames.ENGINE_RPM.getValue();
    }

    public int getRPM() {
        return rpm;
    }

    @Override
    protected void readRawData(InputStream in) throws IOException {
        if (commandOBD != null)
            rawData = Utils.customReadRawData(in, getName(), commandOBD.getQType().equalsIgnoreCase("S"), commandOBD.getOffset());
        else
            super.readRawData(in);
    }

    @Override
    public String getResultUnit() {
        return "RPM";
    }
}
