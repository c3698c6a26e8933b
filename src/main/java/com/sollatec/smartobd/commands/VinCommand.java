/*
 * Reads the VIN either through a stored CommandModel or through the standard request. After the
 * answer is read, performCalculations turns it into text in vin, and both result getters return
 * that text unchanged. fillBuffer is left empty, so neither path uses the byte buffer.
 */
package com.sollatec.smartobd.commands;

import com.github.pires.obd.commands.ObdCommand;
import com.sollatec.smartobd.enums.OBDCommandNames;
import com.sollatec.smartobd.model.CommandModel;
import com.sollatec.smartobd.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Vehicle Identification Number from standard OBD-II PID "09 02"; empty until a reading succeeds.
 */
public class VinCommand extends ObdCommand {

    private String vin = "";
    /**
     * Null selects the standard PID, the library's reader and the built-in hex decoding.
     */
    private CommandModel commandOBD = null;

    public VinCommand() {
        super("09 02");
    }

    public VinCommand(CommandModel command) {
        super(command.getCommand());
        this.commandOBD = command;
    }


    @Override
    protected void performCalculations() {
        if (commandOBD != null) {
            // The model's formula decodes the text itself, e.g. with s(...).
            String value = Utils.performCalculationsFromCommand(getResult(), commandOBD);
            if (value != null) {
                // A null from the formula keeps the previous vin.
                vin = value.trim();
            }
        } else {
            // Multi-frame answers number their frames "0:", "1:", ...; the VIN bytes follow
            // "4902" and the one-byte item count, and padding or control bytes are dropped.
            String hex = getResult().replaceAll("[0-9A-F]:", "");
            int index = hex.indexOf("4902");
            // Without "4902", the whole answer is decoded, with its frame numbers already removed.
            if (index >= 0) {
                hex = hex.substring(index + 6);
            }
            vin = Utils.convertHexToString(hex).replaceAll("[^A-Za-z0-9]", "");
        }
    }

    /**
     * The answer may hold frame numbers with ':', so it is not checked as plain hex.
     */
    @Override
    protected void fillBuffer() {
    }

    @Override
    public String getFormattedResult() {
        return vin;
    }

    @Override
    public String getCalculatedResult() {
        return vin;
    }

    @Override
    public String getName() {
        return OBDCommandNames.VIN.getValue();
    }

    @Override
    protected void readRawData(InputStream in) throws IOException {
        if (commandOBD != null)
            rawData = Utils.customReadRawData(in, getName(), commandOBD.getQType().equalsIgnoreCase("S"), commandOBD.getOffset());
        else
            super.readRawData(in);
    }
}
