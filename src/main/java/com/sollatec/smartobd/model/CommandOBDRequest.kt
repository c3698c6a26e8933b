/*
 * Request body for getOBDCommands, carrying only the vehicle code under the key v_code.
 */
package com.sollatec.smartobd.model

import com.google.gson.annotations.SerializedName

class CommandOBDRequest {


    @SerializedName("v_code")
    var vCode: String? = null

    constructor()
    constructor(vCode : String?) {
        this.vCode = vCode
    }


}
