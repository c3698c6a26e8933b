/*
 * Body for getProductDetails: the device identifier as mac_id, a platform defaulting to "1", and
 * the OBD key. The secondary constructor requires all three to be non-null.
 */
package com.sollatec.smartobd.model

import com.google.gson.annotations.SerializedName

class ProductRequest {
    @SerializedName("mac_id")
    var deviceId: String? = null

    @SerializedName("platform")
    var platform: String = "1"

    @SerializedName("obd_key")
    var obdKey: String? = null

    constructor() {}
    constructor(deviceId: String, platform: String, obdKey: String) {
        this.deviceId = deviceId
        this.platform = platform
        this.obdKey = obdKey
    }


}
