/*
 * Builds the request body that sends a user id and OTP together with the device id and platform,
 * serialized by Gson under the annotated keys.
 */
package com.sollatec.smartobd.model

import com.google.gson.annotations.SerializedName

class ValidateOTPRequest {
    @SerializedName("platform")
    var platform: String = "1"

    @SerializedName("mac_id")
    var deviceId: String? = null

    @SerializedName("user_id")
    var userId: String? = null

    @SerializedName("otp")
    var otp: String? = null

    constructor() {}
    /**
     * Sets every field and replaces platform's "1" default with the given value.
     */
    constructor(deviceId: String, platform: String, userId: String, otp: String) {
        this.deviceId = deviceId
        this.platform = platform
        this.userId = userId
        this.otp = otp
    }
}
