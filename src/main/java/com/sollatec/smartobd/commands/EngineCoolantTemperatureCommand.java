/*
 * Asks for engine coolant temperature with "01 05" or a CommandModel's command; parsing and
 * formatting come from TemperatureCommand, and this class only supplies the library's
 * coolant-temperature name.
 */
package com.sollatec.smartobd.commands;

import com.github.pires.obd.enums.AvailableCommandNames;
import com.sollatec.smartobd.model.CommandModel;

public class EngineCoolantTemperatureCommand extends TemperatureCommand {
    public EngineCoolantTemperatureCommand() {
        super("01 05");
    }

    /**
     * Accepts any TemperatureCommand to copy, not only this subtype.
     */
    public EngineCoolantTemperatureCommand(TemperatureCommand other) {
        super(other);
    }

    public EngineCoolantTemperatureCommand(CommandModel commandObd) {
        super(commandObd);
    }

    @Override
    public String getName() {
        return AvailableCommandNames.ENGINE_COOLANT_TEMP.getValue();
    }
}
