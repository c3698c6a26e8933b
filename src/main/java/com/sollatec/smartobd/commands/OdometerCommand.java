/*
 * Reads the odometer as whole kilometres, -1 until read, and can present it in miles. The built-in
 * path sends "22 70 22" and passes six reply characters, positions 40 to 45, to
 * SmartObdConfig.getDecimalFromHex. The CommandModel path reads through Utils.customReadRawData
 * and truncates the parsed float to an int. The inherited useImperialUnits flag selects value,
 * precision and unit label in the formatting methods.
 */
package com.sollatec.smartobd.commands;

import com.github.pires.obd.commands.ObdCommand;
import com.sollatec.smartobd.config.SmartObdConfig;
import com.sollatec.smartobd.enums.OBDCommandNames;
import com.sollatec.smartobd.model.CommandModel;
import com.sollatec.smartobd.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class OdometerCommand extends ObdCommand {

    private int odometer = -1;
    private CommandModel commandOBD = null;

    public OdometerCommand() {
        super("22 70 22");
    }

    public OdometerCommand(OdometerCommand other) {
        super(other);
    }

    public OdometerCommand(CommandModel command) {
        super(command.getCommand());
        this.commandOBD = command;
    }


    @Override
    protected void performCalculations() {
        if (commandOBD != null) {
            String value = Utils.performCalculationsFromCommand(getResult(), commandOBD);
            try {
                // The cast truncates toward zero, e.g. "12345.9" gives 12345; non-numeric text is
                // caught and the old value kept.
                odometer = (int) Float.parseFloat(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A reply shorter than 46 characters throws here.
            odometer = SmartObdConfig.getDecimalFromHex(getResult().substring(40, 42) + getResult().substring(42, 44) + getResult().substring(44, 46));

        }
    }

    public int getMetricOdometer() {
        return odometer;
    }

    public float getImperialOdometer() {
        return getImperialUnit();
    }

    public float getImperialUnit() {
        // E.g. 12345 km gives about 7670.8 miles; the unread -1 gives about -0.62.
        return Double.valueOf(odometer * 0.621371192).floatValue();
    }

    @Override
    public String getFormattedResult() {
        // Metric shows no decimals ("12345 kms"), imperial shows one ("7670.8 miles").
        return useImperialUnits ?
                String.format("%.1f %s", getImperialUnit(), getResultUnit()) :
                String.format("%d %s", getMetricOdometer(), getResultUnit());
    }

    @Override
    public String getCalculatedResult() {
        // Same precision as getFormattedResult but without the unit.
        return useImperialUnits ?
                String.format("%.1f", getImperialUnit()) :
                String.format("%d", getMetricOdometer());
    }

    @Override
    public String getName() {
        return OBDCommandNames.ODOMETER.getValue();
    }

    @Override
    public String getResultUnit() {
        return useImperialUnits ? "miles" : "kms";
    }


    @Override
    protected void readRawData(InputStream in) throws IOException {
        if (commandOBD != null)
            rawData = Utils.customReadRawData(in, getName(), commandOBD.getQType().equalsIgnoreCase("S"), commandOBD.getOffset());
        else
            super.readRawData(in);
    }
}
