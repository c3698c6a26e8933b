/*
 * Carries one snapshot of vehicle readings, identity and location for postOBDData, and can also
 * flatten it into a pipe-delimited string. Reading fields default to -1, so a value never filled
 * in is sent as -1 rather than dropped. Latitude, longitude and location default to empty strings.
 * Fields can be set one by one after the no-arg constructor, or mostly at once through the long
 * constructor.
 */
package com.sollatec.smartobd.model

import com.google.gson.annotations.SerializedName

class OBDDataPostRequest {
    @SerializedName("mac_id")
    var deviceId: String? = null

    @SerializedName("platform")
    var platform: String = "1"

    @SerializedName("obd_key")
    var obdKey: String? = null

    @SerializedName("v_code")
    var vehicleCode: String? = null

    @SerializedName("user_id")
    var userId: String? = null

    @SerializedName("v_reg_no")
    var vehicleRegNo: String? = null

    @SerializedName("rpm")
    var rpm: String? = "-1"

    @SerializedName("speed")
    var speed: String? = "-1"
    @SerializedName("odometer")
    var odometer: String? = "-1"
    @SerializedName("coolant")
    var coolant: String? = "-1"

    @SerializedName("battery_volt")
    var batteryVolt: String? = "-1"

    @SerializedName("fuel_economy")
    var fuelEconomy: String? = "-1"

    @SerializedName("fuel_quantity")
    var fuelQuantity: String? = "-1"

    @SerializedName("range")
    var range: String? = "-1"

    @SerializedName("vin")
    var vin: String? = null

    @SerializedName("ac")
    var ac: Int? = -1
    @SerializedName("door")
    var door: Int? = -1
    @SerializedName("seat_belt")
    var seatBelt: Int? = -1
    @SerializedName("cdt")
    var cdt: String? = null

    @SerializedName("l_cdt")
    var locationCdt: String? = null

    @SerializedName("latitude")
    var latitude: String? = ""

    @SerializedName("longitude")
    var longitude: String? = ""

    @SerializedName("location")
    var location: String? = ""


    constructor()
    /**
     * Leaves vehicleRegNo, locationCdt and location at their defaults; set them separately when
     * they are needed.
     */
    constructor(
        deviceId: String?,
        platform: String,
        obdKey: String?,
        vehicleCode: String?,
        userId: String?,
        rpm: String?,
        speed: String?,
        odometer: String?,
        coolant: String?,
        batteryVolt: String?,
        fuelEconomy: String?,
        fuelQuantity: String?,
        range: String?,
        vin: String?,
        ac: Int?,
        door: Int?,
        seatBelt: Int?,
        cdt: String?,
        latitude: String?,
        longitude: String?
    ) {
        this.deviceId = deviceId
        this.platform = platform
        this.obdKey = obdKey
        this.vehicleCode = vehicleCode
        this.userId = userId
        this.rpm = rpm
        this.speed = speed
        this.odometer = odometer
        this.coolant = coolant
        this.batteryVolt = batteryVolt
        this.fuelEconomy = fuelEconomy
        this.fuelQuantity = fuelQuantity
        this.range = range
        this.vin = vin
        this.ac = ac
        this.door = door
        this.seatBelt = seatBelt
        this.cdt = cdt
        this.latitude = latitude
        this.longitude = longitude
    }

    /**
     * Omits deviceId, userId, platform, coolant, vehicleRegNo, locationCdt and location, so it
     * does not show the whole payload.
     */
    override fun toString(): String {
        return "OBDDataPostRequest: VCode=$vehicleCode cdt=$cdt lat=$latitude long=$longitude rpm=$rpm speed=$speed odometer=$odometer battery_volt=$batteryVolt " +
                "fuel_economy=$fuelEconomy fuel_quantity=$fuelQuantity range=$range ac=$ac " +
                "door=$door seat_belt=$seatBelt vin=$vin obdKey=$obdKey"
    }

    /**
     * Joins 23 fields after the OBDData prefix, each followed by a pipe. The order is fixed, and
     * in it userId comes before vehicleCode, unlike the declaration order. Null values print as
     * the word null. For example, a fresh object ends with null|null|||| because cdt and
     * locationCdt are null and the three location fields are empty.
     */
    fun getFCMString() : String{

        return "OBDData|"+deviceId+"|"+platform+"|"+obdKey+"|"+userId+"|"+
                vehicleCode+"|"+vehicleRegNo+"|"+rpm+"|"+speed+"|"+odometer+"|"+coolant+"|"+
                batteryVolt+"|"+fuelEconomy+"|"+fuelQuantity+"|"+range+"|"+vin+"|"+
                ac+"|"+door+"|"+seatBelt+"|"+cdt+"|"+locationCdt+"|"+latitude+"|"+longitude+"|"+location+"|"
    }
}
