/*
 * Stores one registered OBD product as a Realm object keyed by the String obdKey. Alongside the
 * key it keeps a vehicle code, a user type, two timestamps held as Strings, and the device's MAC
 * address and name. registered is a non-null Int that both the field initializer and the
 * no-argument constructor set to -1. The full constructor sets it from its argument instead.
 */
package com.sollatec.smartobd.rlmModel

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class Product : RealmModel {

    /**
     * The primary key is a nullable String. Realm accepts at most one stored object whose key is
     * null, so a second null-keyed insert collides just like a repeated key.
     */
    @PrimaryKey
    private var obdKey : String? = null
    private var vehicleCode : String? = null
    private var dateTime : String? = null
    private var userType : String? = null
    /**
     * Starts at -1 until the full constructor or setRegistered supplies another value.
     */
    private var registered : Int = -1
    private var registeredDateTime : String? = null
    private var obdMacAddress : String? = null
    private var obdName : String? = null

    /**
     * Copies all eight arguments as given. registered must be non-null, and every other value may
     * be null.
     */
    constructor(obdKey : String?,
                vehicleCode : String?,
                dateTime : String?,
                userType : String?,
                registered : Int,
                registeredDateTime : String?,
                obdMacAddress: String?,
                obdName : String?) {

        this.obdKey = obdKey
        this.vehicleCode = vehicleCode
        this.dateTime = dateTime
        this.userType = userType
        this.registered = registered
        this.registeredDateTime = registeredDateTime
        this.obdMacAddress = obdMacAddress
        this.obdName = obdName
    }

    /**
     * Repeats the -1 default for registered. Every String field stays null, including the obdKey
     * primary key.
     */
    constructor() {
        this.registered = -1
    }

    fun getObdKey(): String? {
        return obdKey
    }

    fun setObdKey(obdKey: String?) {
        this.obdKey = obdKey
    }

    fun getVehicleCode(): String? {
        return vehicleCode
    }

    fun setVehicleCode(vehicleCode: String?) {
        this.vehicleCode = vehicleCode
    }

    fun getDateTime(): String? {
        return dateTime
    }

    fun setDateTime(dateTime: String?) {
        this.dateTime = dateTime
    }

    fun getUserType(): String? {
        return userType
    }

    fun setUserType(userType: String?) {
        this.userType = userType
    }

    fun getRegistered(): Int {
        return registered
    }

    fun setRegistered(registered: Int) {
        this.registered = registered
    }

    fun getRegisteredDateTime(): String? {
        return registeredDateTime
    }

    fun setRegisteredDateTime(registeredDateTime: String?) {
        this.registeredDateTime = registeredDateTime
    }

    fun getObdMacAddress(): String? {
        return obdMacAddress
    }

    fun setObdMacAddress(obdMacAddress: String?) {
        this.obdMacAddress = obdMacAddress
    }

    fun getObdName(): String? {
        return obdName
    }

    fun setObdName(obdName: String?) {
        this.obdName = obdName
    }

}
