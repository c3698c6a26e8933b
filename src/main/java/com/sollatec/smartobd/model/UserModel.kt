/*
 * Holds one user's record as a Gson-mapped object. Each @SerializedName key sets the JSON name,
 * for example mac_id for deviceId, so renaming a Kotlin property leaves the wire format unchanged.
 * Every field is a nullable String, so any key that is absent stays null.
 */
package com.sollatec.smartobd.model

import com.google.gson.annotations.SerializedName

class UserModel {
    @SerializedName("mac_id")
    var deviceId: String? = null

    @SerializedName("user_id")
    var userId: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("email_id")
    var email: String? = null

    @SerializedName("mobile_no")
    var mobile: String? = null

    @SerializedName("master")
    var master: String? = null

    @SerializedName("c_cdt")
    var dateTime: String? = null

    @SerializedName("master_password")
    var masterPassword: String? = null

    @SerializedName("mobile_verified")
    var mobileVerified: String? = null

    /**
     * Empty constructor lets Gson create the object and then fill its fields from JSON.
     */
    constructor()
    /**
     * Sets every field except masterPassword, which stays null unless it is assigned afterwards.
     */
    constructor(
        deviceId: String,
        userId: String,
        name: String,
        email: String,
        mobile: String,
        master: String,
        dateTime: String,
        mobileVerified: String
    ) {
        this.deviceId = deviceId
        this.userId = userId
        this.name = name
        this.email = email
        this.mobile = mobile
        this.master = master
        this.dateTime = dateTime
        this.mobileVerified = mobileVerified
    }
}
