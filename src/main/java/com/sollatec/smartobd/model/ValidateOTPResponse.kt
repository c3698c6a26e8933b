/*
 * Serves as the Gson target for the OTP-check reply. Its keys match UserRegisterResponse's except
 * that there is no otp, and each absent key leaves a null.
 */
package com.sollatec.smartobd.model

import com.google.gson.annotations.SerializedName

class ValidateOTPResponse {
    @SerializedName("status")
    var status: String? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("user_id")
    var userId: String? = null

    @SerializedName("c_cdt")
    var dateTime: String? = null

    @SerializedName("mobile_verified")
    var mobileVerified: String? = null

    @SerializedName("master")
    var master: String? = null

    constructor()
    /**
     * All parameters are non-null Strings, so every field is non-null after this constructor runs.
     */
    constructor(
        status: String,
        description: String,
        userId: String,
        dateTime: String,
        mobileVerified: String,
        master: String
    ) {
        this.status = status
        this.description = description
        this.userId = userId
        this.dateTime = dateTime
        this.mobileVerified = mobileVerified
        this.master = master
    }
}
