/*
 * Defines a vehicle record that Realm stores, keyed by vehicleCode. Both secondary constructors
 * take the same six nullable values. Only the second sets isSelected; the first leaves it at its
 * default of false.
 */
package com.sollatec.smartobd.rlmModel

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@Suppress("PropertyName")
@RealmClass
open class Vehicle() : RealmModel {
    /**
     * Realm requires this code to be unique among stored vehicles, so a repeated code refers to
     * the same record.
     */
    @PrimaryKey var vehicleCode : String? = null
    var manufacturer : String? = null
    var model : String? = null
    var fuel : String? = null
    var obdType : String? = null
    var dateTime : String? = null
    var isSelected : Boolean = false

    /**
     * vehicleCode is the fourth argument here, after fuel, not the first as in the field order.
     * isSelected stays false.
     */
    constructor(manufacturer : String?,
                model : String?,
                fuel : String?,
                vehicleCode : String?,
                obdType : String?,
                dateTime : String?) : this() {
        this.manufacturer = manufacturer
        this.model = model
        this.fuel = fuel
        this.vehicleCode = vehicleCode
        this.obdType = obdType
        this.dateTime = dateTime
    }

    /**
     * This matches the six-argument constructor and also sets isSelected, so one call can create a
     * record that is already marked as selected.
     */
    constructor(manufacturer : String?,
                model : String?,
                fuel : String?,
                vehicleCode : String?,
                obdType : String?,
                dateTime : String?,
                isSelected : Boolean) : this() {
        this.manufacturer = manufacturer
        this.model = model
        this.fuel = fuel
        this.vehicleCode = vehicleCode
        this.obdType = obdType
        this.dateTime = dateTime
        this.isSelected = isSelected
    }
}
