/*
 * Stores one snapshot of vehicle readings as a Realm object keyed by a non-null Int id, with an
 * integer uploadStatus stored next to it. Most readings, plus vin and the cdt and location texts,
 * are nullable Strings, while ac, door and seatBelt are nullable Ints. The full constructor copies
 * caller values. The no-argument constructor fills sentinel values instead. toString renders most
 * fields on one line for logging.
 */
package com.sollatec.smartobd.rlmModel

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class OBDDataPost : RealmModel {
    private var rpm: String? = null
    private var speed: String? = null
    private var odometer: String? = null
    private var coolant: String? = null
    /**
     * Realm enforces uniqueness of id: copyToRealm with an id already stored fails, while
     * copyToRealmOrUpdate or insertOrUpdate overwrite the stored object.
     */
    @PrimaryKey
    private var id : Int = 0
    private var batteryVolt: String? = null
    private var fuelEconomy: String? = null
    private var fuelQuantity: String? = null
    private var range: String? = null
    private var vin: String? = null
    /**
     * Unlike the String readings above, these three are nullable Ints, and the no-argument
     * constructor sets each to -1.
     */
    private var ac: Int? = null
    private var door: Int? = null
    private var seatBelt: Int? = null
    private var cdt: String? = null
    private var locationCdt: String? = null
    private var latitude: String? = null
    private var longitude: String? = null
    private var location: String? = null
    /**
     * Non-null and starts at 0. The no-argument constructor leaves it at 0, and only the full
     * constructor or setUploadStatus changes it.
     */
    private var uploadStatus : Int = 0

    /**
     * coolant, locationCdt and location are not included. Kotlin string concatenation prints a
     * null field as the text null, so a fresh default object shows vin=null.
     */
    override fun toString(): String {
        return "OBDDataPost: "+"Id=" + id + " cdt=" + cdt +
                " lat=" + latitude +
                " long=" + longitude +
                " rpm=" + rpm +
                " speed=" + speed +
                " odometer=" + odometer +
                " battery_volt=" + batteryVolt +
                "fuel_economy=" + fuelEconomy +
                " fuel_quantity=" + fuelQuantity +
                " range=" + range +
                " ac=" + ac +
                "door=" + door +
                " seat_belt=" + seatBelt +
                " vin=" + vin +
                " uploadStatus=" + uploadStatus
    }

    /**
     * Copies each argument unchanged. Only id and uploadStatus must be non-null, and every other
     * value may be null.
     */
    constructor(id: Int,
                rpm: String?,
                speed: String?,
                odometer: String?,
                coolant: String?,
                batteryVolt: String?,
                fuelEconomy: String?,
                fuelQuantity: String?,
                range: String?,
                vin: String?,
                ac: Int?, door: Int?, seatBelt: Int?,
                cdt: String?,
                locationCdt: String?,
                latitude: String?,
                longitude: String?,
                location: String?,
                uploadStatus:Int){
        this.id = id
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
        this.locationCdt = locationCdt
        this.latitude = latitude
        this.longitude = longitude
        this.location = location
        this.uploadStatus = uploadStatus
    }
    /**
     * Marks each reading as unset: text readings get the string "-1" and ac, door and seatBelt get
     * the Int -1. latitude, longitude and location get empty strings, while vin, cdt and
     * locationCdt stay null and uploadStatus stays 0.
     */
    constructor(){
        // Every object built this way gets primary key -1. Two of them stored by copyToRealm
        // without a setId call in between collide, and the second insert fails.
        this.id = -1
        this.rpm = ("-1")
        this.speed = ("-1")
        this.odometer = ("-1")
        this.coolant = ("-1")
        this.batteryVolt = ("-1")
        this.fuelEconomy = ("-1")
        this.fuelQuantity = ("-1")
        this.range = ("-1")
        this.ac = -1
        this.door = -1
        this.seatBelt = -1
        this.latitude = ""
        this.longitude = ""
        this.location = ""
    }

    fun getId(): Int {
        return id
    }
    /**
     * Realm does not allow the primary key of an object it already manages to change. Call this
     * only before the object is first stored.
     */
    fun setId(id: Int) {
        this.id = id
    }
    fun getRpm(): String? {
        return rpm
    }
    fun setRpm(rpm: String?) {
        this.rpm = rpm
    }
    fun getSpeed(): String? {
        return speed
    }
    fun setSpeed(speed: String?) {
        this.speed = speed
    }
    fun getOdometer(): String? {
        return odometer
    }
    fun setOdometer(odometer: String?) {
        this.odometer = odometer
    }
    fun getCoolant(): String? {
        return coolant
    }
    fun setCoolant(coolant: String?) {
        this.coolant = coolant
    }
    fun getBatteryVolt(): String? {
        return batteryVolt
    }
    fun setBatteryVolt(batteryVolt: String?) {
        this.batteryVolt = batteryVolt
    }
    fun getFuelEconomy(): String? {
        return fuelEconomy
    }
    fun setFuelEconomy(fuelEconomy: String?) {
        this.fuelEconomy = fuelEconomy
    }
    fun getFuelQuantity(): String? {
        return fuelQuantity
    }
    fun setFuelQuantity(fuelQuantity: String?) {
        this.fuelQuantity = fuelQuantity
    }
    fun getRange(): String? {
        return range
    }
    fun setRange(range: String?) {
        this.range = range
    }
    fun getVin(): String? {
        return vin
    }
    fun setVin(vin: String?) {
        this.vin = vin
    }
    fun getAc(): Int? {
        return ac
    }
    fun setAc(ac: Int?) {
        this.ac = ac
    }
    fun getDoor(): Int? {
        return door
    }
    fun setDoor(door: Int?) {
        this.door = door
    }
    fun getSeatBelt(): Int? {
        return seatBelt
    }
    fun setSeatBelt(seatBelt: Int?) {
        this.seatBelt = seatBelt
    }
    fun getCdt(): String? {
        return cdt
    }
    fun setCdt(cdt: String?) {
        this.cdt = cdt
    }
    fun getLocationCdt(): String? {
        return locationCdt
    }
    fun setLocationCdt(locationCdt: String?) {
        this.locationCdt = locationCdt
    }
    fun getLatitude(): String? {
        return latitude
    }
    fun setLatitude(latitude: String?) {
        this.latitude = latitude
    }
    fun getLongitude(): String? {
        return longitude
    }
    fun setLongitude(longitude: String?) {
        this.longitude = longitude
    }
    fun getLocation(): String? {
        return location
    }
    fun setLocation(location: String?) {
        this.location = location
    }

    fun getUploadStatus(): Int {
        return uploadStatus
    }
    fun setUploadStatus(uploadStatus: Int) {
        this.uploadStatus = uploadStatus
    }
}
