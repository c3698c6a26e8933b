/*
 * Reads the remaining driving range as whole kilometres, -1 until read, and can present it in
 * miles. The built-in path sends "22 70 2A" and converts reply characters 66 to 69 through
 * SmartObdConfig.getDecimalFromHex. The CommandModel path reads through Utils.customReadRawData
 * and truncates the float from Utils.performCalculationsFromCommand. The inherited
 * useImperialUnits flag chooses value, format and unit. getFormattedResult and getCalculatedResult
 * fall back to String.valueOf text if String.format throws.
 */
package com.sollatec.smartobd.commands;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.SystemOfUnits;
import com.sollatec.smartobd.config.SmartObdConfig;
import com.sollatec.smartobd.enums.OBDCommandNames;
import com.sollatec.smartobd.model.CommandModel;
import com.sollatec.smartobd.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class RangeCommand extends ObdCommand implements SystemOfUnits {

    /**
     * Whole kilometres; any fraction from the model path is dropped by the cast.
     */
    private int metricRange = -1;
    private CommandModel commandOBD = null;

    public RangeCommand() {
        super("22 70 2A");
    }

    public RangeCommand(RangeCommand other) {
        super(other);
    }

    public RangeCommand(CommandModel command) {
        super(command.getCommand());
        this.commandOBD = command;
    }


    @Override
    protected void performCalculations() {
        if (commandOBD != null) {
            String value = Utils.performCalculationsFromCommand(getResult(), commandOBD);
            try {
                metricRange = (int) Float.parseFloat(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Same default request as FuelEconomyCommand, which reads characters 44 to 47 of its
            // reply instead; a reply shorter than 70 characters throws.
            metricRange = SmartObdConfig.getDecimalFromHex(getResult().substring(66, 68) + getResult().substring(68, 70));
        }
    }

    public float getImperialRange() {
        return getImperialUnit();
    }

    @Override
    public float getImperialUnit() {
        try {
            // E.g. 350 km gives about 217.48 miles.
            return Double.valueOf(metricRange * 0.621371192).floatValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only if the line above throws; uses the shorter float factor 0.62137.
        return Float.valueOf(metricRange * 0.62137f);
    }

    @Override
    public String getFormattedResult() {
        try {
            return useImperialUnits ?
                    String.format("%.2f %s", getImperialUnit(), getResultUnit()) :
                    String.format("%d %s", getMetricRange(), getResultUnit());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return useImperialUnits ?
                String.format("%s %s", String.valueOf(getImperialUnit()), getResultUnit()) :
                String.format("%s %s", String.valueOf(getImperialUnit()), getResultUnit());
    }

    @Override
    public String getCalculatedResult() {
        try {
            // Metric has no decimals, imperial two: e.g. "350" or "217.48".
            return useImperialUnits ?
                    String.format("%.2f", getImperialUnit()) :
                    String.format("%d", getMetricRange());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback text from String.valueOf, e.g. "350" for the metric value.
        return useImperialUnits ?
                String.format("%s", String.valueOf(getImperialUnit())) :
                String.format("%s", String.valueOf(getMetricRange()));
    }


    @Override
    public String getName() {
        return OBDCommandNames.RANGE.getValue();
    }

    @Override
    public String getResultUnit() {
        return useImperialUnits ? "miles" : "kms";
    }

    public int getMetricRange() {
        return metricRange;
    }

    @Override
    protected void readRawData(InputStream in) throws IOException {
        if (commandOBD != null)
            rawData = Utils.customReadRawData(in, getName(), commandOBD.getQType().equalsIgnoreCase("S"), commandOBD.getOffset());
        else
            super.readRawData(in);
    }
}
