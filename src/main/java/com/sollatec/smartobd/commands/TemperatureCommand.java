/*
 * Reads a temperature reply from the vehicle and turns it into degrees Celsius, with Fahrenheit
 * and Kelvin views. When built from a CommandModel, reading and decoding go through Utils with
 * that model's settings; otherwise a byte-offset formula and the library's default reading apply.
 */
package com.sollatec.smartobd.commands;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.SystemOfUnits;
import com.sollatec.smartobd.config.SmartObdConfig;
import com.sollatec.smartobd.model.CommandModel;
import com.sollatec.smartobd.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public abstract class TemperatureCommand extends ObdCommand implements SystemOfUnits {

    /**
     * Stays -1 until performCalculations sets it, and keeps its previous value when the
     * model-based text fails to parse.
     */
    private float temperature = -1;
    private CommandModel commandOBD;

    /**
     * The copy gets no CommandModel, so it uses the default read and decode paths.
     */
    public TemperatureCommand(TemperatureCommand other) {
        super(other);
    }

    public TemperatureCommand(CommandModel commandOBD) {
        super(commandOBD.getCommand());
        this.commandOBD = commandOBD;
    }

    public TemperatureCommand(String command) {
        super(command);
    }


    @Override
    protected void performCalculations() {
        if (commandOBD != null) {
            String value = Utils.performCalculationsFromCommand(getResult(),commandOBD);
            try {
                temperature = Float.parseFloat(value);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            // One reply byte, located past half the configured header length, minus 40; for
            // example, a byte of 123 gives 83.
            temperature = buffer.get(3 + (SmartObdConfig.getHeaderLength()/2)).intValue() - 40;
        }
    }

    @Override
    public String getFormattedResult() {
        return useImperialUnits ? String.format("%.1f %s", getImperialUnit(), getResultUnit())
                : String.format("%.0f %s", temperature, getResultUnit());
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(useImperialUnits ? getImperialUnit() : temperature);
    }


    @Override
    public String getResultUnit() {
        return useImperialUnits ? "°F" : "°C";
    }

    public float getTemperature() {
        return temperature;
    }

    @Override
    public float getImperialUnit() {
        // For example, 83 °C gives 181.4 °F; getFormattedResult shows one decimal for Fahrenheit
        // and none for Celsius.
        return (temperature * 1.8f) + 32;
    }

    public float getKelvin(){
        return temperature + 273.15f;
    }

    @Override
    protected void readRawData(InputStream in) throws IOException {
        if (commandOBD != null) {
            rawData = Utils.customReadRawData(in,getName(), commandOBD.getQType().equalsIgnoreCase("S"),commandOBD.getOffset());
        }else {
            super.readRawData(in);
        }
    }

    @Override
    public abstract String getName();

}
