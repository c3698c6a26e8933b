/*
 * Pairs each command constant with a numeric code and maps a code back to the constant's name.
 */
package com.sollatec.smartobd.enums;

public enum OBDCommandNamesKey {

    ENGINE_COOLANT_TEMP(202),
    VIN(204),
    ENGINE_RPM(201),
    SPEED(203),
    FUEL_TYPE(290),
    FUEL_ECONOMY(211),
    RANGE(210),
    ODOMETER(207),
    BATTERY_VOLTAGE(205),
    FUEL_QUANTITY(206),
    AC(212),
    DOOR(209),
    SEAT_BELT(208);

    private final int value;

    OBDCommandNamesKey(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Scans values() in order, so 201 gives "ENGINE_RPM". A code with no constant, such as 200,
     * gives null, so check the result before passing it to valueOf.
     */
    public static String getEnumNameByValue(int value) {
        for (OBDCommandNamesKey command : OBDCommandNamesKey.values()) {
            // Codes are unique; a duplicate would make the first declared constant win.
            if (value == command.value) {
                return command.name();
            }
        }
        return null;
    }
}
