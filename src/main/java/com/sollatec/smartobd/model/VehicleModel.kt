/*
 * Describes one vehicle as Gson reads it from JSON. Each field is a nullable String named by its
 * @SerializedName key, and VehiclesResponse collects these entries into a list.
 */
package com.sollatec.smartobd.model

import com.google.gson.annotations.SerializedName

class VehicleModel {
    @SerializedName("manufacturer")
    var manufacturer: String? = null

    @SerializedName("model")
    var model: String? = null

    @SerializedName("fuel")
    var fuel: String? = null

    /**
     * Uses the same v_code key as UserRegisterRequest.vehicleCode.
     */
    @SerializedName("v_code")
    var vehicleCode: String? = null

    @SerializedName("obd_type")
    var obdType: String? = null

    /**
     * The key here is cdt, while the user classes use c_cdt for their dateTime.
     */
    @SerializedName("cdt")
    var dateTime: String? = null

    constructor()
    constructor(
        manufacturer: String,
        model: String,
        fuel: String,
        vehicleCode: String,
        obdType: String,
        dateTime: String
    ) {
        this.manufacturer = manufacturer
        this.model = model
        this.fuel = fuel
        this.vehicleCode = vehicleCode
        this.obdType = obdType
        this.dateTime = dateTime
    }
}
