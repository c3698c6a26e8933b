/*
 * Reads the fuel quantity in litres as a double that is -1 until read. The built-in path sends "22
 * 70 29", converts reply characters 66 to 69 through SmartObdConfig.getDecimalFromHex and divides
 * by 100. The CommandModel path sends the model's command and parses the text that
 * Utils.performCalculationsFromCommand returns.
 */
package com.sollatec.smartobd.commands;

import com.github.pires.obd.commands.ObdCommand;
import com.sollatec.smartobd.config.SmartObdConfig;
import com.sollatec.smartobd.enums.OBDCommandNames;
import com.sollatec.smartobd.model.CommandModel;
import com.sollatec.smartobd.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class FuelQuantityCommand extends ObdCommand {

    private double fuelQuantity = -1;
    private CommandModel commandOBD = null;

    public FuelQuantityCommand() {
        super("22 70 29");
    }


    public FuelQuantityCommand(FuelQuantityCommand other) {
        super(other);
    }

    public FuelQuantityCommand(CommandModel command) {
        super(command.getCommand());
        this.commandOBD = command;
    }

    @Override
    protected void performCalculations() {
        if (commandOBD != null) {
            String value = Utils.performCalculationsFromCommand(getResult(), commandOBD);
            try {
                // Non-numeric text is caught and printed, leaving the previous value.
                fuelQuantity = Double.parseDouble(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            fuelQuantity = (SmartObdConfig.getDecimalFromHex(getResult().substring(66, 68) + getResult().substring(68, 70))) * 1.0;
            // Division on a double keeps the fraction: e.g. 4250 gives 42.50 litres rather than
            // 42.
            fuelQuantity = fuelQuantity / 100;
        }
    }

    public double getFuelQuantity() {
        return fuelQuantity;
    }

    @Override
    public String getFormattedResult() {
        // Does not check for the unread state, so it shows "-1.00 litres" before a reading.
        return String.format("%.2f %s", fuelQuantity, getResultUnit());
    }

    @Override
    public String getCalculatedResult() {
        // "NA" only while the value is still -1 or lower; any real reading, including 0, gives two
        // decimals, e.g. "42.50".
        return fuelQuantity > -1 ? (String.format("%.2f", fuelQuantity)) : "NA";
    }

    @Override
    public String getName() {
        return OBDCommandNames.FUEL_QUANTITY.getValue();
    }

    @Override
    public String getResultUnit() {
        return "litres";
    }

    @Override
    protected void readRawData(InputStream in) throws IOException {
        if (commandOBD != null)
            rawData = Utils.customReadRawData(in, getName(), commandOBD.getQType().equalsIgnoreCase("S"), commandOBD.getOffset());
        else
            super.readRawData(in);
    }
}
