/*
 * Holds the key names used to read and write JSON for users, vehicles, OBD commands and OBD
 * readings, grouped by the object they belong to. A renamed server key needs one edit here, but
 * the constants are inlined, so callers must be rebuilt.
 */
package com.sollatec.smartobd.constants

// Json tags
object JsonTags {

    const val USER = "user"

    const val USER_ID = "user_id"
    const val EMAIL_ID = "email_id"
    const val MASTER_PASSWORD = "master_password"
    const val REGISTERED = "registered"
    const val MOBILE_NO: String = "mobile_no"
    const val MOBILE_VERIFIED = "mobile_verified"
    const val USER_TYPE = "user_type"
    const val NAME = "name"
    const val OTP = "otp"

    /**
     * The key text differs from the constant name: it is vehicleModels, in camelCase, unlike the
     * snake_case keys around it.
     */
    const val VEHICLES = "vehicleModels"
    const val V_CODE = "v_code"
    const val V_REG_NO = "v_reg_no"
    const val MAC_ID = "mac_id"
    const val VEHICLE_NO = "vehicle_no"
    const val MODEL = "model"
    const val MANUFACTURER = "manufacturer"
    const val COMMANDS = "commands"

    const val OBD_DATA = "obd_data"
    const val PLATFORM = "platform"
    const val LATITUDE = "latitude"
    const val LONGITUDE = "longitude"
    const val L_CDT = "l_cdt"
    const val CDT = "cdt"
    const val STATUS = "status"
    const val TITLE = "title"

    //Item
    const val COMMAND = "command"
    const val COMMAND_KEY = "command_key"
    const val C_CDT = "c_cdt"
    const val R_CDT = "r_cdt"
    const val Q_TYPE = "q_type"
    const val C_TYPE = "c_type"
    const val NO = "no"
    const val FORMULA = "formula"
    const val OFFSET = "offset"
    const val OBD_KEY = "obd_key"
    const val OBD_NAME = "obd_name"
    const val OBD_TYPE = "obd_type"
    const val DESCRIPTION = "description"

    //Vehicle master
    const val MASTER = "master"

    //Obd master data tags
    const val FUEL = "fuel"
    const val BATTERY_VOLT = "battery_volt"
    const val VIN = "vin"
    const val DOOR = "door"
    const val SEAT_BELT = "seat_belt"
    const val RANGE = "range"
    const val COOLANT = "coolant"
    const val FUEL_ECONOMY = "fuel_economy"
    /**
     * These lowercase tags differ from the Constants.OBD_COMMAND names (rpm versus ENGINE_RPM,
     * coolant versus ENGINE_COOLANT_TEMP), so the two sets cannot be used in place of each other.
     */
    const val RPM = "rpm"
    const val ODOMETER = "odometer"
    const val SPEED = "speed"
    const val FUEL_QUANTITY = "fuel_quantity"
    const val AC = "ac"

    const val OBD_MAC = "obd_mac"

    /**
     * Lowercase string states, unlike the integer Constants.Status.ON and OFF.
     */
    const val OFF = "off"
    const val ON = "on"

}
