/*
 * Receives the server's reply to registration, which Gson fills from JSON by the annotated keys.
 * Any key absent from the reply leaves its field null, so callers must check for null before use.
 */
package com.sollatec.smartobd.model

import com.google.gson.annotations.SerializedName

class UserRegisterResponse {
    @SerializedName("status")
    var status: String? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("user_id")
    var userId: String? = null

    @SerializedName("c_cdt")
    var dateTime: String? = null

    @SerializedName("otp")
    var otp: String? = null

    @SerializedName("mobile_verified")
    var mobileVerified: String? = null

    @SerializedName("master")
    var master: String? = null

    /**
     * Gson uses this empty constructor. The full one below builds instances directly in code.
     */
    constructor()
    constructor(
        status: String,
        description: String,
        userId: String,
        dateTime: String,
        otp: String,
        mobileVerified: String,
        master: String
    ) {
        this.status = status
        this.description = description
        this.userId = userId
        this.dateTime = dateTime
        this.otp = otp
        this.mobileVerified = mobileVerified
        this.master = master
    }
}
