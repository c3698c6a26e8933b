/*
 * Holds the status and description pair returned by postOBDData; a key absent from the reply
 * leaves its field null.
 */
package com.sollatec.smartobd.model

import com.google.gson.annotations.SerializedName

class BasicResponse {
    @SerializedName("status")
    var status: String? = null

    @SerializedName("description")
    var description: String? = null


    constructor() {}
    constructor(status: String, description: String) {
        this.status = status
        this.description = description
    }
}
