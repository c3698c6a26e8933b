/*
 * Reads fuel economy in km/l as a float, -1 until read, and can show it in the imperial unit.
 * Without a CommandModel it sends "22 70 2A" and builds a number from reply characters 44 to 47,
 * scaled down by ten. With a model it sends the model's command and parses the text that
 * Utils.performCalculationsFromCommand returns. The inherited useImperialUnits flag picks value
 * and label in getFormattedResult, getCalculatedResult and getResultUnit, so all three stay in
 * step.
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

public class FuelEconomyCommand extends ObdCommand implements SystemOfUnits {

    private float fuelEconomy = -1;
    private CommandModel commandOBD = null;

    public FuelEconomyCommand() {
        super("22 70 2A");
    }

    public FuelEconomyCommand(FuelEconomyCommand other) {
        super(other);
    }

    public FuelEconomyCommand(CommandModel command) {
        super(command.getCommand());
        this.commandOBD = command;
    }


    @Override
    protected void performCalculations() {
        if (commandOBD != null) {
            String value = Utils.performCalculationsFromCommand(getResult(), commandOBD);
            try {
                // Non-numeric text is caught and printed, leaving the previous value.
                fuelEconomy = Float.parseFloat(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The two substrings join into four characters passed to
            // SmartObdConfig.getDecimalFromHex; a reply shorter than 48 characters throws.
            fuelEconomy = SmartObdConfig.getDecimalFromHex(getResult().substring(44, 46) + getResult().substring(46, 48));
            // Float division keeps the fraction: e.g. 152 becomes 15.2.
            fuelEconomy = fuelEconomy / 10;
        }
    }

    @Override
    public float getImperialUnit() {
        // Multiplies by the km-to-mile factor 0.621371192; e.g. 15.2 km/l gives about 9.44.
        // Returns the same value as getImperialFuelEconomy.
        return Double.valueOf(getFuelEconomy() * 0.621371192).floatValue();
    }

    public float getFuelEconomy() {
        return fuelEconomy;
    }

    public float getImperialFuelEconomy() {
        return Double.valueOf(getFuelEconomy() * 0.621371192).floatValue();
    }


    @Override
    public String getFormattedResult() {
        // Two decimals in either unit, e.g. "15.20 km/l" or "9.44 m/l".
        return useImperialUnits ?
                String.format("%.2f %s", getImperialFuelEconomy(), getResultUnit()) :
                String.format("%.2f %s", getFuelEconomy(), getResultUnit());
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(useImperialUnits ? getImperialFuelEconomy() : getFuelEconomy());
    }


    @Override
    public String getName() {
        return OBDCommandNames.FUEL_ECONOMY.getValue();
    }

    @Override
    public String getResultUnit() {
        return useImperialUnits ? "m/l" : "km/l";
    }

    @Override
    protected void readRawData(InputStream in) throws IOException {
        if (commandOBD != null)
            rawData = Utils.customReadRawData(in, getName(), commandOBD.getQType().equalsIgnoreCase("S"), commandOBD.getOffset());
        else
            super.readRawData(in);
    }
}
