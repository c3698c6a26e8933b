/*
 * Reads vehicle speed either in the standard way or as a stored CommandModel describes it. The
 * library's run sends the command string, reads the answer through readRawData and then calls
 * performCalculations, which fills metricSpeed. The unit getters and both result strings are all
 * derived from that one field, and the base class's useImperialUnits flag chooses between metric
 * and imperial.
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

/**
 * Vehicle speed from standard OBD-II PID "01 0D", in whole km/h; -1 until a reading succeeds.
 */
public class SpeedCommand extends ObdCommand implements SystemOfUnits {

    private int metricSpeed = -1;
    /**
     * When set, the model supplies the command string, the way the answer is read and the formula;
     * when null, the standard PID path applies throughout.
     */
    private CommandModel commandOBD = null;

    public SpeedCommand() {
        super("01 0D");
    }

    public SpeedCommand(CommandModel command) {
        super(command.getCommand());
        this.commandOBD = command;
    }


    @Override
    protected void performCalculations() {
        if (commandOBD != null) {
            // A null or non-numeric value from the formula throws inside the try, is printed and
            // leaves metricSpeed at its previous value.
            String value = Utils.performCalculationsFromCommand(getResult(), commandOBD);
            try {
                // A fractional model value is truncated toward zero.
                metricSpeed = (int) Float.parseFloat(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // One byte after the 6-character prefix and any configured header: "3C" = 60 km/h.
            int start = 6 + SmartObdConfig.getHeaderLength();
            metricSpeed = SmartObdConfig.getDecimalFromHex(getResult().substring(start, start + 2));
        }
    }

    public int getMetricSpeed() {
        return metricSpeed;
    }

    @Override
    public float getImperialUnit() {
        // 60 km/h × 0.621371192 = 37.3 mph.
        return metricSpeed * 0.621371192f;
    }

    @Override
    public String getFormattedResult() {
        // Imperial speed keeps one decimal and metric speed stays whole: 60 km/h shows as "37.3
        // mph" or "60 km/h".
        return useImperialUnits ?
                String.format("%.1f %s", getImperialUnit(), getResultUnit()) :
                String.format("%d %s", getMetricSpeed(), getResultUnit());
    }

    @Override
    public String getCalculatedResult() {
        // With no reading the result is "-1" in both systems, so callers can show "NA".
        return useImperialUnits && metricSpeed != -1 ?
                String.format("%.1f", getImperialUnit()) :
                String.valueOf(getMetricSpeed());
    }

    @Override
    public String getName() {
        return OBDCommandNames.SPEED.getValue();
    }

    @Override
    public String getResultUnit() {
        return useImperialUnits ? "mph" : "km/h";
    }

    @Override
    protected void readRawData(InputStream in) throws IOException {
        if (commandOBD != null)
            rawData = Utils.customReadRawData(in, getName(), commandOBD.getQType().equalsIgnoreCase("S"), commandOBD.getOffset());
        else
            super.readRawData(in);
    }
}
