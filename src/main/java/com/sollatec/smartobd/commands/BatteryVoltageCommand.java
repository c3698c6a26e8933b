/*
 * Reads the battery voltage, either with the adapter's "AT RV" query or with a CommandModel's
 * command text, and keeps it as a double that is -1 until a reading succeeds. The overridden
 * fillBuffer strips whitespace, "BUS INIT" and dots from the raw reply before performCalculations
 * runs. The built-in branch then keeps only the digits and divides by ten. The model branch hands
 * the reply to Utils.performCalculationsFromCommand and parses the returned text.
 */
package com.sollatec.smartobd.commands;

import android.util.Log;

import com.github.pires.obd.commands.ObdCommand;
import com.sollatec.smartobd.enums.OBDCommandNames;
import com.sollatec.smartobd.model.CommandModel;
import com.sollatec.smartobd.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class BatteryVoltageCommand extends ObdCommand {

    private double voltage = -1;
    private CommandModel commandOBD = null;

    public BatteryVoltageCommand() {
        super("AT RV");
    }

    public BatteryVoltageCommand(BatteryVoltageCommand other) {
        super(other);
    }

    public BatteryVoltageCommand(CommandModel command) {
        super(command.getCommand());
        this.commandOBD = command;
    }


    @Override
    protected void performCalculations() {
        if (commandOBD != null) {
            String value = Utils.performCalculationsFromCommand(getResult(), commandOBD);
            try {
                // A non-numeric value is caught and printed, leaving voltage at its previous
                // value, or -1 if nothing was read yet.
                voltage = Double.parseDouble(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // substring(0, 3) throws if the cleaned reply has fewer than three characters; the
            // parse below also throws, uncaught here, if no digits remain.
            Log.d("BatteryVoltage", "performCalculations=" + getResult().substring(0, 3));
            // fillBuffer has removed the dot, so "12.6V" becomes "126V" and its digits give
            // 126 / 10 = 12.6; "9.8V" becomes "98V" and gives 9.8.
            voltage = ((1.0 * Integer.parseInt(getResult().replaceAll("\\D", ""))) / 10);
        }
    }

    @Override
    public String getFormattedResult() {
        // One decimal plus the unit, e.g. 12.6 gives "12.6 V"; before any reading it shows "-1.0
        // V".
        return String.format("%.1f %s",
                voltage, getResultUnit());
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(voltage);
    }

    @Override
    public String getName() {
        return OBDCommandNames.BATTERY_VOLTAGE.getValue();
    }

    public double getVoltage() {
        return voltage;
    }

    @Override
    protected void fillBuffer() {
        // Replaces the library's buffer filling: no byte buffer is built, only rawData is cleaned,
        // which is why performCalculations works on the text of getResult().
        rawData = rawData.replaceAll("\\s", "");//removes all [ \t\n\x0B\f\r]
        rawData = rawData.replaceAll("(BUS INIT)|(BUSINIT)|(\\.)", "");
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
        return "V";
    }


}
