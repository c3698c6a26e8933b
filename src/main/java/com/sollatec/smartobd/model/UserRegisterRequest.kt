/*
 * Builds the registration request body that Gson serializes under the annotated JSON keys. All
 * fields but platform start null. Platform defaults to "1", so a request built with the empty
 * constructor still carries it.
 */
package com.sollatec.smartobd.model

import com.google.gson.annotations.SerializedName

class UserRegisterRequest {
    /**
     * Non-null and defaulting to "1". The full constructor overwrites it with its argument.
     */
    @SerializedName("platform")
    var platform: String = "1"

    @SerializedName("mac_id")
    var deviceId: String? = null

    @SerializedName("obd_key")
    var obdKey: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("email_id")
    var email: String? = null

    @SerializedName("mobile_no")
    var mobile: String? = null

    @SerializedName("master")
    var master: String? = null

    @SerializedName("v_code")
    var vehicleCode: String? = null

    @SerializedName("master_password")
    var masterPassword: String? = null

    constructor() {}
    /**
     * Parameter order differs from field order, since deviceId comes before platform, so
     * positional calls must follow this list. Unlike UserModel's constructor, this one also sets
     * masterPassword.
     */
    constructor(
        deviceId: String,
        platform: String,
        obdKey: String,
        name: String,
        email: String,
        mobile: String,
        master: String,
        vehicleCode: String,
        masterPassword: String
    ) {
        this.deviceId = deviceId
        this.platform = platform
        this.obdKey = obdKey
        this.name = name
        this.email = email
        this.mobile = mobile
        this.master = master
        this.vehicleCode = vehicleCode
        this.masterPassword = masterPassword
    }
}
