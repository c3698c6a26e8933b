/*
 * Assembles the ordered command lists sent to the ELM adapter and holds helpers used when reading
 * its replies. getFinalCommands and getCommandsStored read every CommandOBD row from the default
 * Realm, turn each row into a CommandModel and map its command key onto one or more command
 * objects. getCommands instead returns a hard-coded list built without stored models. The integer
 * keys below link stored rows to command classes, and each Realm access opens the default instance
 * and closes it before returning.
 */
package com.sollatec.smartobd.config;

import android.content.SharedPreferences;
import android.util.Log;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.enums.ObdProtocols;
import com.github.pires.obd.exceptions.NonNumericResponseException;
import com.sollatec.smartobd.commands.ACCommand;
import com.sollatec.smartobd.commands.AddressResetProtocolCommand;
import com.sollatec.smartobd.commands.BatteryVoltageCommand;
import com.sollatec.smartobd.commands.DoorCommand;
import com.sollatec.smartobd.commands.DriverSeatBeltCommand;
import com.sollatec.smartobd.commands.ECUSwitchProtocolCommand;
import com.sollatec.smartobd.commands.EngineCoolantTemperatureCommand;
import com.sollatec.smartobd.commands.FuelEconomyCommand;
import com.sollatec.smartobd.commands.FuelQuantityCommand;
import com.sollatec.smartobd.commands.HeadersONCommand;
import com.sollatec.smartobd.commands.InitializeCommand;
import com.sollatec.smartobd.commands.InterruptProtocolCommand;
import com.sollatec.smartobd.commands.LongMessageCommand;
import com.sollatec.smartobd.commands.OdometerCommand;
import com.sollatec.smartobd.commands.RPMCommand;
import com.sollatec.smartobd.commands.RangeCommand;
import com.sollatec.smartobd.commands.SelectProtocolAutoCommand;
import com.sollatec.smartobd.commands.SpeedCommand;
import com.sollatec.smartobd.commands.VinCommand;
import com.sollatec.smartobd.constants.Constants;
import com.sollatec.smartobd.helper.VehicleHelper;
import com.sollatec.smartobd.model.CommandModel;
import com.sollatec.smartobd.rlmModel.CommandOBD;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

public final class SmartObdConfig {

    /**
     * Keys 100 to 108 name adapter setup commands. getCommandsStored matches a stored row's
     * command key against these values, and several of these keys add the same command more than
     * once.
     */
    public static final int RESET_KEY = 100;
    public static final int INITIALIZE_KEY = 101;
    public static final int HEADERS_ON_KEY = 102;
    public static final int ECHO_OFF_KEY = 103;
    public static final int LINE_FEED_OFF_KEY = 104;
    public static final int SP_KEY = 105;
    public static final int ECU_SWITCH_KEY = 106;
    public static final int ADDRESS_RESET_KEY = 107;
    public static final int LONG_MESSAGE_KEY = 108;

    /**
     * Keys 201 to 212 name vehicle data commands, each constructed with the stored CommandModel. A
     * key with no case in getCommandsStored, such as FUEL_TYPE_KEY, adds nothing to the list.
     */
    public static final int RPM_KEY = 201;
    public static final int COOLANT_TEMP_KEY = 202;
    public static final int SPEED_KEY = 203;
    public static final int VIN_KEY = 204;
    public static final int BATTERY_VOLT_KEY = 205;
    public static final int FUEL_QUANTITY_KEY = 206;
    public static final int ODOMETER_KEY = 207;
    public static final int SEAT_BELT_KEY = 208;
    public static final int DOOR_KEY = 209;
    public static final int RANGE_KEY = 210;
    public static final int FUEL_ECONOMY_KEY = 211;
    public static final int AC_KEY = 212;
    public static final int FUEL_TYPE_KEY = 290;

    /**
     * These are the values returned by getHeaderLength. They are non-final statics, so any
     * assignment changes the result of every later call.
     */
    public static int HEADER_LENGTH_11_BIT = 4;
    public static int HEADER_LENGTH_29_BIT = 8;

    /**
     * Chooses by the OBD type from VehicleHelper, compared case-insensitively: BIT_11 gives 4,
     * BIT_29 gives 8, and any other type falls back to the 11-bit value 4.
     */
    public static int getHeaderLength() {
        if (VehicleHelper.INSTANCE.getObdType().equalsIgnoreCase(Constants.OBDType.BIT_11)) {
            return HEADER_LENGTH_11_BIT;
        } else if (VehicleHelper.INSTANCE.getObdType().equalsIgnoreCase(Constants.OBDType.BIT_29)) {
            return HEADER_LENGTH_29_BIT;
        } else {
            return HEADER_LENGTH_11_BIT;
        }
    }

    /**
     * Accepts only one or more uppercase hex digits. "0C" returns 12 and "1A" returns 26, while
     * "0c", "" or a string containing spaces throws NonNumericResponseException before any
     * parsing.
     */
    public static int getDecimalFromHex(String hexValue) {
        if (!hexValue.matches("([0-9A-F])+")) {
            throw new NonNumericResponseException(hexValue);
        }
        // -1 comes back when parsing fails after the pattern check, which happens on overflow.
        // "FFFFFFFF" matches the pattern but exceeds the int range, so parseInt throws, the stack
        // trace is printed and -1 is returned.
        int value = -1;
        try {
            value = Integer.parseInt(hexValue, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Starts from an empty list, so the result holds only commands derived from stored rows; with
     * no rows it is empty.
     */
    public static ArrayList<ObdCommand> getFinalCommands(SharedPreferences pref) {
        ArrayList<ObdCommand> cmds = new ArrayList<>();

        // Get List of Vehicle data and add commands accordingly (Based on selection).
        getCommandsStored(pref, cmds);

        return cmds;
    }

    /**
     * Returns true when at least one CommandOBD row exists. The count is read and the Realm closed
     * before the comparison.
     */
    public static boolean checkCommandPresent() {
        boolean status = false;
        Realm realm = Realm.getDefaultInstance();
        int size = realm.where(CommandOBD.class).findAll().size();
        realm.close();

        if (size > 0) {
            status = true;
        }
        return status;
    }

    /**
     * Builds the adapter start-up sequence. Reset, initialize, echo off and line feed off are each
     * added twice, followed by a timeout setting, a protocol chosen from preferences and headers
     * on.
     */
    private static void addInitializeCommands(SharedPreferences sharedPreferences, ArrayList<ObdCommand> cmds) {
        // By Default, add Reset Commands to ELM .
        cmds.add(new ObdResetCommand());
        cmds.add(new ObdResetCommand());
        cmds.add(new InitializeCommand());
        cmds.add(new InitializeCommand());
        cmds.add(new EchoOffCommand());
        cmds.add(new EchoOffCommand());
        cmds.add(new LineFeedOffCommand());
        cmds.add(new LineFeedOffCommand());
        cmds.add(new TimeoutCommand(62));
        // The preference value must be an exact ObdProtocols constant name, because Enum.valueOf
        // throws IllegalArgumentException for any other string. A missing preference falls back to
        // AUTO.
        String protocolName = sharedPreferences.getString("obd_protocols_preference", "AUTO");
        cmds.add(new SelectProtocolCommand(ObdProtocols.valueOf(protocolName)));
        cmds.add(new HeadersONCommand());
    }

    /**
     * Appends to the caller's list and returns that same list, so results accumulate if a
     * non-empty list is passed in. Rows are processed in the order the query returns them, and
     * each row's key decides which commands are added.
     */
    public static ArrayList<ObdCommand> getCommandsStored(SharedPreferences sharedPreferences, ArrayList<ObdCommand> cmds) {

        Realm realm = Realm.getDefaultInstance();
        RealmResults<CommandOBD> results = realm.where(CommandOBD.class).findAll();

        for (int i = 0; i < results.size(); i++) {
            CommandOBD commandOBD = results.get(i);
            // The row's fields are copied into a new CommandModel while the Realm is still open.
            // The commands keep that model rather than the Realm object, so they do not depend on
            // the Realm closed below.
            CommandModel commandModel = getCommandModelFromCommandOBD(commandOBD);
            Log.d("SmartObdConfig", "getCommandsStored: " + i + " = " + commandModel.toString());

            // Some keys add two or four identical commands, so one row can produce several list
            // entries. For example, a row with key 107 adds four AddressResetProtocolCommand
            // objects.
            switch (commandModel.getCommandKey()) {

                case INITIALIZE_KEY:
                    cmds.add(new InitializeCommand());
                    cmds.add(new InitializeCommand());
                    break;

                case RESET_KEY:
                    cmds.add(new ObdResetCommand());
                    break;

                case HEADERS_ON_KEY:
                    cmds.add(new HeadersONCommand());
                    break;

                case ECHO_OFF_KEY:
                    cmds.add(new EchoOffCommand());
                    break;

                case LINE_FEED_OFF_KEY:
                    cmds.add(new LineFeedOffCommand());
                    break;

                case SP_KEY:
                    cmds.add(new SelectProtocolAutoCommand(commandModel));
                    cmds.add(new SelectProtocolAutoCommand(commandModel));
                    break;

                case ECU_SWITCH_KEY:
                    cmds.add(new ECUSwitchProtocolCommand(commandModel));
                    cmds.add(new ECUSwitchProtocolCommand(commandModel));
                    break;

                case ADDRESS_RESET_KEY:
                    cmds.add(new AddressResetProtocolCommand());
                    cmds.add(new AddressResetProtocolCommand());
                    cmds.add(new AddressResetProtocolCommand());
                    cmds.add(new AddressResetProtocolCommand());
                    break;

                case LONG_MESSAGE_KEY:
                    cmds.add(new LongMessageCommand());
                    cmds.add(new LongMessageCommand());
                    break;

                case RPM_KEY:
                    cmds.add(new RPMCommand(commandModel)); // Engine RPM
                    break;

                case SPEED_KEY:
                    cmds.add(new SpeedCommand(commandModel)); // Speed
                    break;

                case COOLANT_TEMP_KEY:
                    cmds.add(new EngineCoolantTemperatureCommand(commandModel)); // Temperature
                    break;

                case VIN_KEY:
                    cmds.add(new VinCommand(commandModel)); // Vin
                    break;

                case BATTERY_VOLT_KEY:
                    cmds.add(new BatteryVoltageCommand(commandModel)); // Battery voltage
                    break;

                case FUEL_QUANTITY_KEY:
                    cmds.add(new FuelQuantityCommand(commandModel));
                    break;

                case ODOMETER_KEY:
                    cmds.add(new OdometerCommand(commandModel));
                    break;

                case SEAT_BELT_KEY:
                    cmds.add(new DriverSeatBeltCommand(commandModel));
                    break;

                case DOOR_KEY:
                    cmds.add(new DoorCommand(commandModel));
                    break;

                case RANGE_KEY:
                    cmds.add(new RangeCommand(commandModel));
                    break;

                case FUEL_ECONOMY_KEY:
                    cmds.add(new FuelEconomyCommand(commandModel));
                    break;

                case AC_KEY:
                    cmds.add(new ACCommand(commandModel));
                    break;
            }
        }

        // The Realm is closed only after the loop, because results is read from this Realm
        // instance.
        realm.close();
        Log.d("SmartObdConfig", "getCommandsStored()=" + cmds.size());
        return cmds;
    }

    /**
     * Returns a fixed sequence that reads neither Realm nor preferences. It runs interrupt and
     * echo-off setup, headers on, and a block of data commands built without a CommandModel. It
     * then resets and re-initialises with automatic protocol selection, and ends with further
     * interrupt, address-reset, echo-off and line-feed-off entries.
     */
    public static ArrayList<ObdCommand> getCommands() {
        ArrayList<ObdCommand> cmds = new ArrayList<>();

        cmds.add(new InterruptProtocolCommand());
        cmds.add(new InterruptProtocolCommand());

        cmds.add(new EchoOffCommand());
        cmds.add(new EchoOffCommand());

        cmds.add(new HeadersONCommand());

        cmds.add(new RPMCommand()); // Engine RPM
        cmds.add(new EngineCoolantTemperatureCommand()); // Temperature
        cmds.add(new SpeedCommand()); // Speed

        cmds.add(new VinCommand()); // Vin
        cmds.add(new BatteryVoltageCommand()); // Battery voltage
        cmds.add(new ECUSwitchProtocolCommand());
        cmds.add(new FuelQuantityCommand());
        cmds.add(new OdometerCommand());
        cmds.add(new DriverSeatBeltCommand());
        cmds.add(new RangeCommand());

        cmds.add(new ObdResetCommand());
        cmds.add(new InitializeCommand());
        cmds.add(new EchoOffCommand());
        // AUTO is fixed here, so ObdProtocols.valueOf always resolves to the AUTO constant.
        final String protocolName = "AUTO";
        cmds.add(new SelectProtocolCommand(ObdProtocols.valueOf(protocolName)));
        cmds.add(new HeadersONCommand());
        cmds.add(new LongMessageCommand());

        cmds.add(new ACCommand());

        cmds.add(new InterruptProtocolCommand());
        cmds.add(new InterruptProtocolCommand());
        cmds.add(new InterruptProtocolCommand());
        cmds.add(new InterruptProtocolCommand());

        cmds.add(new AddressResetProtocolCommand());
        cmds.add(new AddressResetProtocolCommand());
        cmds.add(new AddressResetProtocolCommand());

        cmds.add(new EchoOffCommand());
        cmds.add(new LineFeedOffCommand());
        return cmds;
    }

    /**
     * Reads ten CommandOBD fields at call time and passes them in CommandModel's constructor
     * order. Any change to that constructor's parameter order must be mirrored here.
     */
    private static CommandModel getCommandModelFromCommandOBD(CommandOBD commandOBD) {
        return new CommandModel(
                commandOBD.getNo(),
                commandOBD.getName(),
                commandOBD.getCommandKey(),
                commandOBD.getCommand(),
                commandOBD.getCType(),
                commandOBD.getOffset(),
                commandOBD.getFormula(),
                commandOBD.getQType(),
                commandOBD.getOn(),
                commandOBD.getOff());

    }
}
