/*
 * Collects app-wide compile-time values: delays in milliseconds, preference and intent keys, Realm
 * key material, Android request codes, permission groups, OBD command names and small integer
 * codes for service messages and statuses. Most are const vals inlined at each use site, so
 * callers must be rebuilt when one changes. The arrays are @JvmField vars so Java code reads them
 * as plain static fields. Nested objects group codes that are compared against each other, such as
 * the stream and query command types.
 */
package com.sollatec.smartobd.constants

import android.Manifest

object Constants {

    /**
     * In milliseconds, so 20000 is 20 seconds.
     */
    const val DEFAULT_DATA_LOAD_TIME: Long = 20000


    //Splash Screen delay
    const val SPLASH_DELAY: Long = 4000

    //Preferences name
    const val APP_PREFS = "app_prefs"

    //Dashboard Foreground Constant key
    const val DASHBOARD_FOREGROUND_KEY: String = "dashboard_foreground"

    //Live Track Key
    const val LIVE_TRACK_ON_KEY: String = "live_track_on"

    //Track Activity Foreground Constant key
    const val TRACK_ACTIVITY_FOREGROUND_KEY: String = "track_activity_foreground"

    const val VIN_KEY:String = "VIN"

    const val SHOW_BAD_REQUEST = false

    //STEALTH MODE
    const val STEALTH_MODE_UPDATE_DURATION = "STEALTH_MODE_UPDATE_DURATION"
    /**
     * Fallback used when no STEALTH_MODE_UPDATE_DURATION value has been set.
     */
    const val STEALTH_MODE_UPDATE_DURATION_DEFAULT = 30
    const val STEALTH_MODE = "STEALTH_MODE"


    //Default developer email id
    const val DEFAULT_DEVELOPER_EMAIL_ID = "developer@mail.example"

    const val JSON_DATA = "json_data"
    const val TYPE = "type"
    const val MESSAGE = "message"
    const val DATA = "data"
    const val ANDROID_ID = "android_id"
    const val PLATFORM_VALUE: String = "1"

    //Consts
    const val BYTE_KEY_LENGTH = 64

    const val CONSOLE_PASSWORD = "CONSOLE_PASSWORD_PLACEHOLDER"
    /**
     * Source of the Realm encryption key in SmartOBDApp; changing it leaves an existing encrypted
     * Realm file unopenable.
     */
    const val CONSOLE_PASSWORD_KEY = "ENCRYPTION_KEY_PLACEHOLDER"

    const val REQUEST_ENABLE_MAP_LOCATION = 101
    const val REQUEST_GET_LOCATION = 103
    const val REQUEST_SMS_READ = 104

    //Request code for notifications
    const val REQUEST_CODE_NOTIFICATION = 99
    //Notify id key
    const val NOTIFY_ID = "notify_id"

    //Local notification id key
    const val NOTIFICATION_LOCAL_ID = "notification_id"

    //Users types
    const val USER_TYPE_AGENT = "agent"
    const val USER_TYPE_USER = "user"

    //SMS TEXT
    const val OTP_SMS_PREFIX = "Your OTP is SS-"
    //OTP min length
    const val OTP_MIN_LENGTH = 6

    const val MIN_PHONE_LENGTH = 10
    const val MIN_PASSWORD_LENGTH = 6

    @JvmField
    var PERMISSIONS_SMS = arrayOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
    @JvmField
    var PERMISSIONS_LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    const val REQUEST_ENABLE_BT = 104


    const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

    const val FCM_SENDER_ID = "FCM_SENDER_ID_PLACEHOLDER"

    const val FCM_TOKEN = "FCM_TOKEN"

    /**
     * In milliseconds, so 2000 is two seconds.
     */
    const val BACK_PRESS_DELAY: Long = 2000


    object CommandType {
        const val STREAM = "S"
        const val QUERY = "Q"
    }


    object OBD_COMMAND {

        //OBD COMMANDS
        const val ENGINE_RPM = "ENGINE_RPM"
        const val SPEED = "SPEED"
        const val ODOMETER = "ODOMETER"
        const val BATTERY_VOLTAGE = "BATTERY_VOLTAGE"
        const val FUEL_QUANTITY = "FUEL_QUANTITY"
        const val AC = "AC"
        const val DOOR = "DOOR"
        const val SEAT_BELT = "SEAT_BELT"
        const val RANGE = "RANGE"
        const val COOLANT_TEMPERATURE = "ENGINE_COOLANT_TEMP"
        const val FUEL_ECONOMY = "FUEL_ECONOMY"
        const val VIN = "VIN"

        /**
         * Lists every command name above in declaration order; a new command constant must also be
         * added here, or code that iterates this array will not see it.
         */
        @JvmField
        var OBD_COMMANDS_TAGS = arrayOf(ENGINE_RPM, SPEED, ODOMETER, BATTERY_VOLTAGE, FUEL_QUANTITY, AC, DOOR, SEAT_BELT, RANGE, COOLANT_TEMPERATURE, FUEL_ECONOMY, VIN)
    }

    /**
     * REQUEST and RESPONSE give the direction of a message, while the other values name its kind;
     * each value differs from the others in its group, so they can be switched on without
     * clashing.
     */
    object ActivityServiceComm {
        const val REQUEST = 0
        const val RESPONSE = 1

        const val GPS_STATUS = 102

        const val RUNNING_STATUS = 100
        const val OBD_RUNNING_STATUS = 101

        const val TOAST_MSG = 11
        const val DIALOG_MSG = 12

        const val RETRY_OBD_CONNECTION = 103
    }

    object OBDType {
        const val BIT_11 = "11"
        const val BIT_29 = "29"
    }

    //Response code
    object ResponseStatus {
        /**
         * OK is a string, unlike the integer FAIL and SUCCESS codes, so it is compared against a
         * different kind of value.
         */
        const val OK = "Ok"
        const val FAIL = 0
        const val SUCCESS = 1

    }

    //Status values
    object Status {
        const val ON = 1
        const val OFF = 0
        /**
         * NA is negative, so it cannot collide with OFF, ON or the higher states.
         */
        const val NA = -1
        const val ALERT = 2
        const val READY = 3
    }


}
