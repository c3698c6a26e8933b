/*
 * Reply of getProductDetails, describing a registered OBD device: its MAC, key, name, vehicle
 * code, registration flags, user type, timestamps and status, plus a list of UserModel read from
 * the user key. All fields are nullable and stay null when the server omits them.
 */
package com.sollatec.smartobd.model

import com.google.gson.annotations.SerializedName

class ProductDetailsResponse {
    @SerializedName("r_cdt")
    var registeredDateTime: String? = null

    @SerializedName("c_cdt")
    var dateTime: String? = null

    @SerializedName("obd_mac")
    var obdMacAddress: String? = null

    @SerializedName("obd_key")
    var obdKey: String? = null

    @SerializedName("obd_name")
    var obdName: String? = null

    @SerializedName("v_code")
    var vehicleCode: String? = null

    @SerializedName("registered")
    var registered: String? = null

    @SerializedName("user_type")
    var userType: String? = null

    @SerializedName("status")
    var status: String? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("user")
    var userModels: List<UserModel>? = null

    constructor() {}
    /**
     * The parameter named vehicles fills userModels; every other field stays null.
     */
    constructor(vehicles: List<UserModel>) {
        this.userModels = vehicles
    }
}
