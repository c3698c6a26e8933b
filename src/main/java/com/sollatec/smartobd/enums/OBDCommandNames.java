/*
 * Maps each command constant to the display label returned by getValue. The constant names match
 * OBDCommandNamesKey's, so a name found there resolves here with valueOf.
 */
package com.sollatec.smartobd.enums;

public enum OBDCommandNames {

    ENGINE_COOLANT_TEMP("Engine Coolant Temperature"),
    VIN("Vehicle Identification Number (VIN)"),
    ENGINE_RPM("Engine RPM"),
    SPEED("Vehicle Speed"),
    FUEL_TYPE("Fuel Type"),
    /**
     * The label differs from the constant name here: FUEL_ECONOMY is shown as Mileage.
     */
    FUEL_ECONOMY("Mileage"),
    RANGE("Range"),
    ODOMETER("Odometer"),
    BATTERY_VOLTAGE("Battery Voltage"),
    FUEL_QUANTITY("Fuel Quantity"),
    AC("A/C"),
    DOOR("Door"),
    SEAT_BELT("Seat Belt");

    private final String value;

    OBDCommandNames(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}
