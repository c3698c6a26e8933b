/*
 * Builds a minimal request body holding the device id under mac_id and a platform that defaults to
 * "1".
 */
package com.sollatec.smartobd.model

import com.google.gson.annotations.SerializedName

class VehicleRequest {
    @SerializedName("platform")
    var platform: String = "1"

    @SerializedName("mac_id")
    var deviceId: String? = null

    constructor() {}
    /**
     * Overwrites the platform default.
     */
    constructor(deviceId: String, platform: String) {
        this.deviceId = deviceId
        this.platform = platform
    }
}
