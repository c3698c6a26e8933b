/*
 * Body for requestOTP: the device identifier sent as mac_id, a platform defaulting to "1", and the
 * user id. The secondary constructor requires all three to be non-null.
 */
package com.sollatec.smartobd.model

import com.google.gson.annotations.SerializedName

class OTPRequest {
    @SerializedName("mac_id")
    var deviceId: String? = null

    @SerializedName("platform")
    var platform: String = "1"

    @SerializedName("user_id")
    var userId: String? = null

    constructor() {}
    constructor(deviceId: String, platform: String, userId: String) {
        this.deviceId = deviceId
        this.platform = platform
        this.userId = userId
    }


}
